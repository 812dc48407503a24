package mellevex.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import java.util.Base64;

/*
 * Generovani a overovani kratkych klicu odvozenych z textu (MD5).
 */
public class IMKey 
{
  static Base64.Encoder m_base64Encoder = Base64.getEncoder();

  public static String genKey(String text)
  {
    String ret = null;
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      md.update(text.getBytes());
      ret = m_base64Encoder.encodeToString(md.digest()).substring(3,11);
    } catch(NoSuchAlgorithmException e){
      ret = String.valueOf(text.hashCode());
    }
    return ret;
  }

  public static boolean checkKey(String original, String key)
  {
    return key.equals(genKey(original));
  }
  
  public static String genStudyKey(String studyPathID, String SADcid)
  {
    return genKey(studyPathID + Helper.replace(SADcid, "P", ""));
  }

  public static boolean checkStudyKey(String studyPathID, String SADcid,
                                      String key)
  {
    return checkKey(studyPathID + Helper.replace(SADcid, "P", ""), key);
  }

}
