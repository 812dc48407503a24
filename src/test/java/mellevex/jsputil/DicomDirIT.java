package mellevex.jsputil;

import static mellevex.imsession.SampleSite.login;
import static mellevex.imsession.SampleSite.page;
import static mellevex.imsession.SampleSite.request;
import static org.junit.Assert.*;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

/**
 * The DICOM media page (/archive/dicomdir.jsp): the local CD share and the client's SMB shares
 * (stand-in stubs/asroot.sh) but the hidden ones, a host and a share that ask for a login, a
 * mounted share's folders under its encoded name, and a share that does not mount.
 */
public class DicomDirIT {

  static final String DD = "/archive/dicomdir.jsp";

  /** The cookie after the login for the share ("" for the host), with the servlet session's cookie that keeps it. */
  static String logIn(String cookie, String share, String user) throws Exception {
    // The login is posted as form fields. The page answers with a redirect, and only the cookies
    // set on that redirect carry the login onward.
    HttpURLConnection c = request(DD, "cOper=login&cShare=" + share + "&cUser=" + user + "&cPasswd=pw", cookie);
    assertEquals(302, c.getResponseCode());
    List<String> set = c.getHeaderFields().get("Set-Cookie");
    for (int i = 0; set != null && i < set.size(); i++) {
      assertFalse(set.get(i), set.get(i).contains("=pw")); // the password stays on the server
      // Only the name=value part of each Set-Cookie header is kept, so attributes such as Path
      // never go into the Cookie header sent back.
      cookie += "; " + set.get(i).split(";")[0];
    }
    return cookie;
  }

  @Test
  public void browsesTheLocalAndTheClientsShares() throws Exception {
    String home = IMEnv.getEnv("HOME"), smb = home + "/var/smb/localhost";
    // A<b> checks that folder names are HTML-escaped in the options, and admin$ must stay off the
    // share list.
    for (String d : new String[] { home + "/var/cdrom/STUDY1", home + "/var/cdrom/A<b>", smb + "/dicom/PAT1", smb + "/my secret/X", smb + "/admin$" }) new File(d).mkdirs();
    new File(home + "/var/cdrom/STUDY1/DICOMDIR").createNewFile();
    new File(smb + "/dicom/PAT1/DICOMDIR").createNewFile();
    // The .login files give the credentials asked for by one share (my secret) or by the whole
    // host: ann logs in to the host, bob to my secret.
    Helper.writeTextFile(smb + "/my secret.login", "bob:pw");
    Helper.writeTextFile(smb + ".login", "ann:pw");
    try {
      String cookie = login("admin", "admin");
      assertTrue(page(DD, null, cookie).contains("Please log in</H3>"));
      cookie = logIn(cookie, "", "ann");
      String p = page(DD, null, cookie);
      assertTrue(p.contains("cShare=CD\">CD<") && p.contains("cShare=dicom\">//dicom<") && p.contains("cShare=my+secret\">//my secret<"));
      assertFalse(p.contains("admin$"));
      p = page(DD + "?cShare=CD", null, cookie);
      assertTrue(p.contains("<option value=\"/STUDY1\">STUDY1") && p.contains("<option value=\"/A&lt;b&gt;\">A&lt;b&gt;"));
      assertTrue(page(DD + "?cShare=CD&cSubDir=/STUDY1", null, cookie).contains("<B>DICOMDIR</B> found in //CD/STUDY1"));
      p = page(DD + "?cShare=dicom", null, cookie);
      assertTrue(p.contains("<option value=\"/PAT1\">PAT1") && new File("/mnt/127.0.0.1_dicom/PAT1").isDirectory());
      // The page of a mounted share keeps its state in the hidden cContext field. The next request
      // names only the subfolder and passes that context instead of cShare.
      String context = p.replaceAll("(?s).*name=\"cContext\" value=\"([^\"]*)\".*", "$1");
      assertTrue(page(DD + "?cSubDir=/PAT1&cContext=" + context, null, cookie).contains("<B>DICOMDIR</B> found in //dicom/PAT1"));
      assertTrue(page(DD + "?cShare=my+secret", null, cookie).contains("Please log in to my secret")); // not by the host's login
      cookie = logIn(cookie, "my+secret", "bob");
      assertTrue(page(DD + "?cShare=my+secret", null, cookie).contains("<option value=\"/X\">X"));
      // The mount point's name carries the space of "my secret" as _0020.
      assertEquals(smb + "/my secret", Files.readSymbolicLink(Paths.get("/mnt/127.0.0.1_my_0020secret")).toString());
      assertTrue(page(DD + "?cShare=none", null, cookie).contains("Mounting share failed: \n"));
      assertFalse(new File("/mnt/127.0.0.1_my_0020secret").exists()); // the client's mounts go first
    } finally {
      new File(smb + ".login").delete();
      new File(home + "/var/cdrom/A<b>").delete();
    }
  }
}
