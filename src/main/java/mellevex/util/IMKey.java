/*
 * Derives keys as HMAC-SHA256 of a text under a server-wide secret, Base64-encoded. The secret is
 * read once from CONF/imkey.secret, written there from 32 random bytes if the file is absent, and
 * then cached in a static field that every call shares. Study keys are made from a study path ID
 * joined to a session id passed through Helper.replace, and checks rebuild that same input, so a
 * key verifies only for the same study and session.
 */
package mellevex.util;

import mellevex.imsession.IMEnv;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/*
 * Generovani a overovani klicu odvozenych z textu a tajemstvi serveru (HMAC-SHA256).
 */
public class IMKey 
{
  static Base64.Encoder m_base64Encoder = Base64.getEncoder();
  static byte[] m_secret = null;

  /** The server's secret: the file CONF/imkey.secret, made at the first use. */
  static synchronized byte[] getSecret()
  {
    // A fresh random candidate is made, but the file is written only if absent and then read back,
    // so a non-empty stored secret always wins over the candidate and restarts reuse it.
    if (m_secret == null) {
      String path = IMEnv.getEnv("CONF") + "/imkey.secret";
      byte[] b = new byte[32];
      new SecureRandom().nextBytes(b);
      String secret = m_base64Encoder.encodeToString(b);
      if (!new File(path).exists()) Helper.writeTextFile(path, secret);
      String saved = Helper.readTextFile(path);
      m_secret = (saved != null && saved.length() > 0 ? saved : secret).getBytes();
    }
    return m_secret;
  }

  public static String genKey(String text)
  {
    String ret = null;
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(getSecret(), "HmacSHA256"));
      ret = m_base64Encoder.encodeToString(mac.doFinal(text.getBytes()));
    } catch(GeneralSecurityException e){
      ret = String.valueOf(text.hashCode());
    }
    return ret;
  }

  public static boolean checkKey(String original, String key)
  {
    // Verification recomputes the key and compares strings; a null key throws
    // NullPointerException.
    return key.equals(genKey(original));
  }
  
  public static String genStudyKey(String studyPathID, String SADcid)
  {
    return genKey(studyPathID + Helper.replace(SADcid, "P", ""));
  }

  public static boolean checkStudyKey(String studyPathID, String SADcid,
                                      String key)
  {
    // Builds exactly the same input as genStudyKey, so a key verifies only for the same study path
    // ID and session id.
    return checkKey(studyPathID + Helper.replace(SADcid, "P", ""), key);
  }

}
