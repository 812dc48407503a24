package mellevex.jsputil;

import static org.junit.Assert.*;

import mellevex.imsession.IMEnv;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The DICOM media page (/archive/dicomdir.jsp): the local CD share and the client's SMB shares
 * (stand-in stubs/asroot.sh), a share that asks for a login, and a mounted share's folders.
 */
public class DicomDirIT {

  public static HttpURLConnection connect(String path, String post, String cookie) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + System.getProperty("jetty.port", "8080") + path).openConnection();
    c.setInstanceFollowRedirects(false);
    if (cookie != null) c.setRequestProperty("Cookie", cookie);
    if (post != null) {
      c.setDoOutput(true);
      try (OutputStream os = c.getOutputStream()) { os.write(post.getBytes(StandardCharsets.UTF_8)); }
    }
    return c;
  }

  /** The body of a page that answers 200. */
  public static String page(String path, String post, String cookie) throws Exception {
    HttpURLConnection c = connect(path, post, cookie);
    assertEquals(path, 200, c.getResponseCode());
    return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
  }

  /** The session cookie of a login as admin. */
  public static String login() throws Exception {
    return connect("/main/login.jsp", "reg_user=admin&reg_passwd=admin", null).getHeaderField("Set-Cookie").split(";")[0];
  }

  @Test
  public void browsesTheLocalAndTheClientsShares() throws Exception {
    String home = IMEnv.getEnv("HOME"), smb = home + "/var/smb/localhost", dd = "/archive/dicomdir.jsp";
    for (String d : new String[] { home + "/var/cdrom/STUDY1", smb + "/dicom/PAT1", smb + "/secret/X" }) new File(d).mkdirs();
    new File(home + "/var/cdrom/STUDY1/DICOMDIR").createNewFile();
    new File(smb + "/dicom/PAT1/DICOMDIR").createNewFile();
    mellevex.util.Helper.writeTextFile(smb + "/secret.login", "ann:pw");
    String cookie = login();
    String p = page(dd, null, cookie);
    assertTrue(p.contains("cShare=CD\">CD<") && p.contains("cShare=dicom\">//dicom<") && p.contains("cShare=secret\">//secret<"));
    assertTrue(page(dd + "?cShare=CD", null, cookie).contains("<option value=\"/STUDY1\">STUDY1"));
    assertTrue(page(dd + "?cShare=CD&cSubDir=/STUDY1", null, cookie).contains("<B>DICOMDIR</B> found in //CD/STUDY1"));
    p = page(dd + "?cShare=dicom", null, cookie);
    assertTrue(p.contains("<option value=\"/PAT1\">PAT1") && new File("/mnt/127.0.0.1_dicom/PAT1").isDirectory());
    String context = p.replaceAll("(?s).*name=\"cContext\" value=\"([^\"]*)\".*", "$1");
    assertTrue(page(dd + "?cSubDir=/PAT1&cContext=" + context, null, cookie).contains("<B>DICOMDIR</B> found in //dicom/PAT1"));
    assertTrue(page(dd + "?cShare=secret", null, cookie).contains("Please log in to secret"));
    HttpURLConnection c = connect(dd, "cOper=login&cShare=secret&cUser=ann&cPasswd=pw", cookie);
    assertEquals(302, c.getResponseCode());
    for (String h : c.getHeaderFields().get("Set-Cookie")) cookie += "; " + h.split(";")[0];
    assertTrue(page(dd + "?cShare=secret", null, cookie).contains("<option value=\"/X\">X"));
    new File("/mnt/127.0.0.1_secret").delete();
  }
}
