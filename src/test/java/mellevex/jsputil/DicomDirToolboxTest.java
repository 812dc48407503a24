package mellevex.jsputil;

import static org.junit.Assert.*;

import mellevex.exception.IMSambaAuthRequiredException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/**
 * The rules of the share browser against the stand-in of the SMB shares (stubs/asroot.sh): the
 * share list, the login cookies and the mount points.
 */
public class DicomDirToolboxTest {

  static final String SMB = IMEnv.getEnv("HOME") + "/var/smb/localhost";

  /** A request of the client 127.0.0.1 with these cookies and parameters (name, value, ...). */
  public static HttpServletRequest request(Cookie[] cookies, String... params) {
    Map<String, String> map = new HashMap<String, String>();
    for (int i = 0; i < params.length; i += 2) map.put(params[i], params[i + 1]);
    return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
      new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> "getParameter".equals(m.getName()) ? map.get(a[0])
        : "getRemoteAddr".equals(m.getName()) ? "127.0.0.1" : "getCookies".equals(m.getName()) ? cookies : null);
  }

  /** The login cookies of a share ("" for the host), as the page sets them. */
  static Cookie[] login(String share, String user, String pass) {
    String prefix = share.length() > 0 ? "samba_" + share + "_auth_" : "samba_auth_";
    return new Cookie[] { new Cookie(Helper.encodeByRty(prefix + "name"), Helper.encodeByRty(user)),
                          new Cookie(Helper.encodeByRty(prefix + "pass"), Helper.encodeByRty(pass)) };
  }

  static IMSession session(Cookie... cookies) {
    IMSession is = new IMSession(null, null, null);
    is.request = request(cookies);
    return is;
  }

  @Test
  public void listsTheDiskSharesButNotTheHiddenOnes() throws Exception {
    new File(SMB + "/dicom").mkdirs();
    new File(SMB + "/admin$").mkdirs();
    assertTrue(DicomDirToolbox.getSambaShares(session()).containsKey("dicom"));
    assertFalse(DicomDirToolbox.getSambaShares(session()).containsKey("admin$"));
    Helper.writeTextFile(SMB + ".login", "ann:pw");
    try {
      DicomDirToolbox.getSambaShares(session());
      fail();
    } catch (IMSambaAuthRequiredException e) {
      assertNull(e.getShare());
    } finally {
      assertTrue(DicomDirToolbox.getSambaShares(session(login("", "ann", "pw"))).containsKey("dicom"));
      new File(SMB + ".login").delete();
    }
  }

  @Test
  public void mountsASharePerClientUnderItsEncodedName() throws Exception {
    String share = "my share";
    new File(SMB + "/" + share).mkdirs();
    Helper.writeTextFile(SMB + "/" + share + ".login", "bob:pw");
    File mnt = new File("/mnt/127.0.0.1_my_0020share");
    assertEquals(mnt.getPath(), DicomDirToolbox.getMountPoint(session(), share));
    assertEquals(IMEnv.getEnv("HOME") + "/var/cdrom", DicomDirToolbox.getMountPoint(session(), "CD"));
    assertTrue(DicomDirToolbox.isShareLocal("CD"));
    try {
      DicomDirToolbox.addMountPoint(session(login("", "ann", "pw")), share);
      fail();
    } catch (IMSambaAuthRequiredException e) {
      assertEquals(share, e.getShare());
    }
    assertNull(DicomDirToolbox.addMountPoint(session(login(share, "bob", "pw")), share));
    assertEquals(SMB + "/" + share, Files.readSymbolicLink(mnt.toPath()).toString());
    assertTrue(DicomDirToolbox.addMountPoint(session(), "none").startsWith("Mounting share failed: \n"));
    assertFalse(Files.isSymbolicLink(mnt.toPath()));
    new File(SMB + "/" + share + ".login").delete();
  }
}
