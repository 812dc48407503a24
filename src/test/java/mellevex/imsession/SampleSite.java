package mellevex.imsession;

import static org.junit.Assert.assertEquals;

import cases.Dcreg;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The sample site as the tests use it: its database, the running web app (jetty serves it during
 * integration-test), its files and the DICOM objects of its studies.
 */
public class SampleSite {

  /**
   * The jetty.port system property picks the port; 8080 otherwise.
   */
  public static final String BASE = "http://127.0.0.1:" + System.getProperty("jetty.port", "8080");

  /** Runs the statement with the parameters; for a SELECT, the first column of the first row (or null). */
  public static String sql(String q, Object... params) throws Exception {
    PreparedStatement ps = IMEnv.getDB().prepareStatement(q);
    // JDBC parameters count from 1.
    for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
    String v = null;
    // Only statements that start with upper-case "SELECT" are run as queries; anything else goes
    // through executeUpdate.
    if (q.startsWith("SELECT")) {
      ResultSet rs = ps.executeQuery();
      // null for no row and for an SQL NULL alike.
      v = rs.next() ? rs.getString(1) : null;
    } else ps.executeUpdate();
    ps.close();
    return v;
  }

  /** A request of the web app (a post when post is not null, multipart when it starts with "--XyZ"). */
  public static HttpURLConnection request(String path, String post, String cookie) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
    // Redirects are not followed so that tests can check the 302 and its Location.
    c.setInstanceFollowRedirects(false);
    if (cookie != null) c.setRequestProperty("Cookie", cookie);
    if (post != null) {
      if (post.startsWith("--XyZ")) c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
      // setDoOutput turns the request into a POST. Without a Content-Type set, HttpURLConnection
      // sends it form-urlencoded.
      c.setDoOutput(true);
      OutputStream os = c.getOutputStream();
      os.write(post.getBytes(StandardCharsets.UTF_8));
      os.close();
    }
    return c;
  }

  /** The multipart post of the fields name, value, ... (a name "input:file" is a file of that name). */
  public static String multipart(String... form) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < form.length; i += 2)
      sb.append("--XyZ\r\nContent-Disposition: form-data; name=\"").append(form[i].replace(":", "\"; filename=\""))
        .append("\"\r\n\r\n").append(form[i + 1]).append("\r\n");
    return sb + "--XyZ--\r\n";
  }

  /** The body of the answer (of an error too). */
  public static String body(HttpURLConnection c) throws Exception {
    // getInputStream throws for 4xx and 5xx, so the error stream is read then.
    InputStream is = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
    String s = new String(is.readAllBytes(), StandardCharsets.UTF_8);
    is.close();
    return s;
  }

  /** The body of a page that answers 200. */
  public static String page(String path, String post, String cookie) throws Exception {
    HttpURLConnection c = request(path, post, cookie);
    // The path is the failure message, so a failing test names the page.
    assertEquals(path, 200, c.getResponseCode());
    return body(c);
  }

  /** The session cookie of a login through the login page. */
  public static String login(String user, String passwd) throws Exception {
    // Keeps only name=value of the session cookie, as a browser would send it back.
    return request("/main/login.jsp", "reg_user=" + user + "&reg_passwd=" + passwd, null).getHeaderField("Set-Cookie").split(";")[0];
  }

  /** The session cookie of the user (a radiologist "Dr user" with the rights), logged in by a new session row. */
  public static String session(String user, String rights) throws Exception {
    // The nanoTime suffix gives every call a new SID for the same user.
    String sid = user + System.nanoTime();
    // REPLACE lets a rerun overwrite the user instead of failing on the existing ID.
    sql("REPLACE INTO Access (ID, USERNAME, AGROUP, RIGHTS) VALUES (?, ?, 'Radiologist', ?)", user, "Dr " + user, rights);
    sql("INSERT INTO Session VALUES (?, ?, NOW(), NOW())", sid, user);
    return IMSession.COOKIE + "=" + sid;
  }

  /** Writes the file, making its folder. */
  public static void write(String path, String text) {
    new File(path).getParentFile().mkdirs();
    Helper.writeTextFile(path, text);
  }

  /** The texts of the site's files (null: missing), to put back with restore. */
  public static Map<String, String> keep(String... files) {
    Map<String, String> texts = new LinkedHashMap<String, String>();
    for (String f : files) texts.put(f, Helper.readTextFile(f));
    return texts;
  }

  /** Puts the files back as keep found them. */
  public static void restore(Map<String, String> texts) {
    for (Map.Entry<String, String> e : texts.entrySet()) Helper.writeTextFile(e.getKey(), e.getValue());
  }

  /**
   * Writes the object of the study from the dcmdump-style text (dcmtk's dump2dcm) as the file f, in
   * explicit VR little endian with sequences of defined length, or implicit VR with undefined ones.
   */
  public static void dicom(File f, String study, String dump, boolean implicit) throws Exception {
    f.getParentFile().mkdirs();
    // The study UID is put first so every object written here carries it.
    Helper.writeTextFile(f + ".dump", "(0020,000d) UI [" + study + "]\n" + dump);
    assertEquals(0, Helper.runCommand(new String[] { "dump2dcm", implicit ? "+ti" : "+te", implicit ? "-e" : "+e", "-g",
                                                     f + ".dump", f.getPath() }));
    // Only the binary file is left behind.
    new File(f + ".dump").delete();
  }

  /** Writes the object of the dcmdump-style text as DATA/study/name and registers it. */
  public static void register(String study, String name, String dump) throws Exception {
    dicom(new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, study), name), study, dump, false);
    assertEquals(0, new Dcreg().run(new String[] { "-f", name, "-s", study }));
  }

  /** Starts dcmtk's storescp as the AE title ae on the port, accepting every transfer syntax, writing into dir. */
  public static Process storescp(String ae, File dir, int port) throws Exception {
    dir.mkdirs();
    Process p = new ProcessBuilder("storescp", "+xa", "-aet", ae, "-od", dir.getPath(), "" + port).start();
    // Waits up to 50 x 100 ms = 5 s for storescp to answer an echo. The process is returned even
    // if it never did.
    for (int i = 0; i < 50 && Helper.runCommand(new String[] { "echoscu", "-aec", ae, "127.0.0.1", "" + port }) != 0; i++)
      Thread.sleep(100);
    return p;
  }

  public static int freePort() throws Exception {
    try (ServerSocket ss = new ServerSocket(0)) { return ss.getLocalPort(); }
  }

  /** A new study (of patient P&lt;UID less its last part&gt;): a 2x2 16-bit CT image i.dcm and an approved report r.dcm. */
  public static void study(String s) throws Exception {
    String pid = "P" + s.substring(0, s.lastIndexOf('.'));
    // Removes rows and repository folders of an earlier run so the same UID can be registered
    // again.
    for (String t : new String[] { "Dcstudy", "Dcobject", "Dcreport" }) sql("DELETE FROM " + t + " WHERE STYIUID=?", s);
    for (String r : new String[] { RepositoryHandler.DATA, RepositoryHandler.PROCESSED, RepositoryHandler.CACHE })
      Helper.removeDirectoryRecursively(RepositoryHandler.getLocation(r, s));
    Helper.writeTextFile(IMEnv.getEnv("VAR") + "/studylocks/" + s + ".lock", null);
    new File(IMEnv.getEnv("VAR") + "/storestate/" + s + ".rec").delete();
    // 2 rows x 2 columns give the 4 OW pixel values.
    register(s, "i.dcm", "(0008,0016) UI =CTImageStorage\n(0008,0018) UI [" + s + ".1]\n(0008,0060) CS [CT]\n"
      + "(0010,0010) PN [Doe^Jane]\n(0010,0020) LO [" + pid + "]\n(0020,000e) UI [" + s + ".1.1]\n(0028,0002) US 1\n"
      + "(0028,0004) CS [MONOCHROME2]\n(0028,0010) US 2\n(0028,0011) US 2\n(0028,0100) US 16\n(0028,0101) US 16\n"
      + "(0028,0102) US 15\n(0028,0103) US 0\n(7fe0,0010) OW 0001\\0002\\0003\\0004\n");
    register(s, "r.dcm", "(0008,0016) UI =BasicTextSRStorage\n(0008,0018) UI [" + s + ".9]\n(0010,0020) LO [" + pid + "]\n"
      + "(4008,0050) SQ (Sequence with undefined length)\n(fffe,e000) na (Item with undefined length)\n"
      + "(0008,1155) UI [" + s + ".9.1]\n(4008,010c) PN [Smith^Ann]\n(4008,0212) CS [APPROVED]\n"
      + "(fffe,e00d) na (ItemDelimitationItem)\n(fffe,e0dd) na (SequenceDelimitationItem)\n");
  }
}
