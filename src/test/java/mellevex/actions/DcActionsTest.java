package mellevex.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cases.Dcreg;
import mellevex.archive.ArchiveServerStandIn;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.jsputil.PriorToolbox;
import mellevex.layout.cache.LayoutCache;
import mellevex.layout.datasource.NotifyDataSource;
import mellevex.types.flag.IMTypeur;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspWriter;

import org.junit.Before;
import org.junit.Test;

/**
 * The DICOM actions, each run on two studies registered here (UIDs 2.25.8808.1 and .2, each a CT
 * image and a report, of one patient) against the local MariaDB, dcmtk and the stand-ins.
 */
public class DcActionsTest {

  static final String U = "2.25.8808.", S1 = U + "1", S2 = U + "2", BOTH = S1 + " " + S2;
  IMSession is;
  Out out;

  /** Keeps what the actions print. */
  static class Out extends JspWriter {
    StringWriter m_w = new StringWriter();
    Out() { super(0, false); }
    void p(Object o) { m_w.write(String.valueOf(o)); }
    public void write(char[] c, int off, int len) { m_w.write(c, off, len); }
    public void newLine() { p("\n"); }
    public void print(boolean v) { p(v); } public void print(char v) { p(v); } public void print(int v) { p(v); } public void print(long v) { p(v); }
    public void print(float v) { p(v); } public void print(double v) { p(v); } public void print(char[] v) { p(new String(v)); }
    public void print(String v) { p(v); } public void print(Object v) { p(v); } public void println() { p("\n"); }
    public void println(boolean v) { p(v + "\n"); } public void println(char v) { p(v + "\n"); } public void println(int v) { p(v + "\n"); }
    public void println(long v) { p(v + "\n"); } public void println(float v) { p(v + "\n"); } public void println(double v) { p(v + "\n"); }
    public void println(char[] v) { p(new String(v) + "\n"); } public void println(String v) { p(v + "\n"); } public void println(Object v) { p(v + "\n"); }
    public void clear() { } public void clearBuffer() { } public void flush() { } public void close() { } public int getRemaining() { return 0; }
  }

  public static String sql(String q, String... params) throws Exception {
    PreparedStatement ps = IMEnv.getDB().prepareStatement(q);
    for (int i = 0; i < params.length; i++) ps.setString(i + 1, params[i]);
    String v = null;
    if (q.startsWith("SELECT")) {
      ResultSet rs = ps.executeQuery();
      v = rs.next() ? rs.getString(1) : null;
    } else ps.executeUpdate();
    ps.close();
    return v;
  }

  /** Writes the object of the study from the dcmdump-style text (dcmtk's dump2dcm) as the file f. */
  public static void dicom(File f, String study, String dump) throws Exception {
    f.getParentFile().mkdirs();
    Helper.writeTextFile(f + ".dump", "(0020,000d) UI [" + study + "]\n" + dump);
    assertEquals(0, Helper.runCommand(new String[] { "dump2dcm", "+te", "-g", f + ".dump", f.getPath() }));
    new File(f + ".dump").delete();
  }

  /** Writes the object of the dcmdump-style text as DATA/study/name and registers it. */
  public static void register(String study, String name, String dump) throws Exception {
    dicom(new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, study), name), study, dump);
    assertEquals(0, new Dcreg().run(new String[] { "-f", name, "-s", study }));
  }

  /** Starts dcmtk's storescp as the AE title ae on the port, accepting every transfer syntax, writing into dir. */
  public static Process storescp(String ae, File dir, int port) throws Exception {
    dir.mkdirs();
    Process p = new ProcessBuilder("storescp", "+xa", "-aet", ae, "-od", dir.getPath(), "" + port).start();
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
    for (String t : new String[] { "Dcstudy", "Dcobject", "Dcreport" }) sql("DELETE FROM " + t + " WHERE STYIUID=?", s);
    for (String r : new String[] { RepositoryHandler.DATA, RepositoryHandler.PROCESSED, RepositoryHandler.CACHE })
      Helper.removeDirectoryRecursively(RepositoryHandler.getLocation(r, s));
    Helper.writeTextFile(IMEnv.getEnv("VAR") + "/studylocks/" + s + ".lock", null);
    new File(IMEnv.getEnv("VAR") + "/storestate/" + s + ".rec").delete();
    register(s, "i.dcm", "(0008,0016) UI =CTImageStorage\n(0008,0018) UI [" + s + ".1]\n(0008,0060) CS [CT]\n"
      + "(0010,0010) PN [Doe^Jane]\n(0010,0020) LO [" + pid + "]\n(0020,000e) UI [" + s + ".1.1]\n(0028,0002) US 1\n"
      + "(0028,0004) CS [MONOCHROME2]\n(0028,0010) US 2\n(0028,0011) US 2\n(0028,0100) US 16\n(0028,0101) US 16\n"
      + "(0028,0102) US 15\n(0028,0103) US 0\n(7fe0,0010) OW 0001\\0002\\0003\\0004\n");
    register(s, "r.dcm", "(0008,0016) UI =BasicTextSRStorage\n(0008,0018) UI [" + s + ".9]\n(0010,0020) LO [" + pid + "]\n"
      + "(4008,0050) SQ (Sequence with undefined length)\n(fffe,e000) na (Item with undefined length)\n"
      + "(0008,1155) UI [" + s + ".9.1]\n(4008,010c) PN [Smith^Ann]\n(4008,0212) CS [APPROVED]\n"
      + "(fffe,e00d) na (ItemDelimitationItem)\n(fffe,e0dd) na (SequenceDelimitationItem)\n");
  }

  @Before
  public void setUp() throws Exception {
    study(S1);
    study(S2);
    is = new IMSession(null, null, null);
    is.out = out = new Out();
    is.regID = "admin";
    is.regRights = "ASDFOR";
    is.http_server = "localhost";
    is.imRequest = new mellevex.http.IMRequest();
    new File(IMEnv.getEnv("VAR") + "/studylocks").mkdirs();
  }

  /** Runs the action with the parameters (name, value, ...) on the studies; what it printed. */
  String run(DcAction a, String studies, String... params) throws Exception {
    Map<String, String[]> p = new HashMap<String, String[]>();
    for (int i = 0; i < params.length; i += 2) p.put(params[i], new String[] { params[i + 1] });
    a.setList("admin", "");
    a.processParamInput(p, is);
    out.m_w.getBuffer().setLength(0);
    a.runActions(is, studies);
    return out.m_w.toString();
  }

  @Test
  public void theActionsAreFoundByNameAndFieldIdNotifyOnlyWithItsLicence() {
    String names = "";
    for (DcAction a : DcActionManager.getActions()) names += a.getName() + ":" + a.getFID() + " ";
    assertEquals("Delete:ADEL PrintRep:APRT Forward:AFWD Retrieve:ARET Compress:ACMP Copy:ACPY ", names);
    assertTrue(DcActionManager.getActionForName("Forward") instanceof DcForward);
    assertTrue(DcActionManager.getActionForColID("ARET") instanceof DcRetrieve);
    assertTrue(DcActionManager.getActionForName("Copy") != DcActionManager.getActionForName("Copy"));
    for (String n : new String[] { "Notify", "NOTF", "Nothing", null })
      assertTrue(DcActionManager.getActionForName(n) == null && DcActionManager.getActionForColID(n) == null);
  }

  @Test
  public void deleteRemovesTheStudiesButLockedOnesAndReportsEmptyOrUnknownLists() throws Exception {
    assertEquals("No study to run Delete on.<BR>\n", run(new DcDelete(), " "));
    String lock = IMEnv.getEnv("VAR") + "/studylocks/" + S2 + ".lock";
    Helper.writeTextFile(lock, "ann");
    String p = run(new DcDelete(), BOTH + " " + U + "none");
    assertTrue(p, p.contains(S1 + ": deleted") && p.contains(S2 + ": not deleted") && p.contains("none: not deleted"));
    assertEquals("0 0 0", sql("SELECT concat_ws(' ',(SELECT count(*) FROM Dcstudy WHERE STYIUID=?),"
      + "(SELECT count(*) FROM Dcobject WHERE STYIUID=?),(SELECT count(*) FROM Dcreport WHERE STYIUID=?))", S1, S1, S1));
    assertFalse(new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, S1)).exists());
    is.regID = "ann"; // her own lock does not keep the study
    assertTrue(run(new DcDelete(), S2).contains(S2 + ": deleted"));
    Helper.writeTextFile(lock, null);
  }

  @Test
  public void printRepPrintsTheReportsOnThePrinter() throws Exception {
    File printer = new File(IMEnv.getEnv("VAR") + "/printer/pr8808");
    Helper.removeDirectoryRecursively(printer.getPath());
    assertTrue(run(new DcPrintRep(), S1).contains("no printer"));
    sql("DELETE FROM Dcreport WHERE STYIUID=?", S2);
    String p = run(new DcPrintRep(), BOTH + " " + U + "none", "cPrinter", "pr8808");
    assertTrue(p, p.contains(S1 + ": printed on pr8808") && p.contains(S2 + ": no report") && p.contains("none: unknown study"));
    assertEquals(1, printer.list().length);
    String job = Helper.readTextFile(printer + "/" + printer.list()[0]);
    assertTrue(job, job.startsWith("Title: Report " + S1 + "\nPatient: Doe^Jane (P2.25.8808)\n")
      && job.contains("Interpretation 1 (REPORT): APPROVED, author Smith^Ann"));
  }

  @Test
  public void forwardSendsTheStudiesToTheDicomPeer() throws Exception {
    File dir = new File("target/fwdpeer").getAbsoluteFile();
    Helper.removeDirectoryRecursively(dir.getPath());
    int port = freePort();
    Process peer = storescp("PEER8808", dir, port);
    try {
      sql("DELETE FROM Target WHERE ID='PEER8808'");
      sql("INSERT INTO Target (ID, TYPE, HOST, PORT, AE) VALUES ('PEER8808', 'D', '127.0.0.1', ?, 'PEER8808')", "" + port);
      DcForward fwd = new DcForward();
      assertTrue(run(fwd, S1, "cDevice", "NONE").contains("unknown device NONE"));
      assertTrue(run(new DcCompress(), S2).contains("1 of 1 images compressed")); // sent as JPEG lossless
      String p = run(fwd, BOTH + " " + U + "none", "cDevice", "PEER8808");
      assertTrue(p, p.contains(S1 + ": 2 objects sent to PEER8808") && p.contains(S2 + ": 2 objects sent") && p.contains("none: no objects"));
      assertTrue(fwd.createParamInput(is).contains("<OPTION SELECTED>PEER8808</OPTION>"));
      for (String s : new String[] { S1, S2 }) assertTrue(new File(dir, "CT." + s + ".1").exists() && new File(dir, "SRt." + s + ".9").exists());
    } finally {
      peer.destroy();
      sql("DELETE FROM Target WHERE ID='PEER8808'");
    }
  }

  @Test
  public void retrieveStagesTheArchivedPriorsOfEachStudy() throws Exception {
    String archives = IMEnv.ARCHIVE_CONF, oldArchives = Helper.readTextFile(archives), held = U + "A", notHeld = U + "B";
    File dir = new File("target/archive8808").getAbsoluteFile();
    Helper.removeDirectoryRecursively(dir.getPath());
    dicom(new File(dir, "held/" + held + "/i.dcm"), held, "(0008,0016) UI =CTImageStorage\n(0008,0018) UI [" + held + ".1]\n");
    int port = freePort();
    Process receiver = storescp(IMEnv.getEnv("DICOM_AE_TITLE"), new File(dir, "received"), port);
    com.sun.net.httpserver.HttpServer server = ArchiveServerStandIn.start(0, new File(dir, "held"), port);
    try {
      Helper.writeTextFile(archives, "ARCHIVE1=http://127.0.0.1:" + server.getAddress().getPort() + "/stage\n");
      for (String prior : new String[] { held, notHeld }) {
        sql("DELETE FROM Archive WHERE STYIUID=?", prior);
        sql("INSERT INTO Archive (STYIUID, RSRC, PID, MODALITY, THEDATE) VALUES (?, 'ARCHIVE1', 'P2.25.8808', 'CT', '20000101')", prior);
        new File(IMEnv.getEnv("VAR") + "/storestate/" + prior + ".rec").delete();
      }
      sql("DELETE FROM Dcstudy WHERE STYIUID=?", S2); // S1's newest 2 priors (MaxPriors): the archived ones
      String p = run(new DcRetrieve(), S1);
      assertTrue(p, p.contains(S1 + ": failed") && PriorToolbox.isStagedArchive(held) && !PriorToolbox.isStagedArchive(notHeld));
      assertTrue(new File(dir, "received/CT." + held + ".1").exists());
      sql("DELETE FROM Archive WHERE STYIUID=?", notHeld);
      assertTrue(run(new DcRetrieve(), S1).contains(S1 + ": succeeded"));
    } finally {
      server.stop(0);
      receiver.destroy();
      Helper.writeTextFile(archives, oldArchives);
      sql("DELETE FROM Archive WHERE STYIUID IN (?, ?)", held, notHeld);
    }
  }

  @Test
  public void compressMakesTheImagesJpegLosslessAndCountsTheirSizes() throws Exception {
    String p = run(new DcCompress(), BOTH + " " + U + "none");
    assertTrue(p, p.contains(S1 + ": 1 of 1 images compressed") && p.contains(S2 + ": 1 of 1") && p.contains("none: no images"));
    for (String s : new String[] { S1, S2 }) {
      File f = new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, s), "i.dcm");
      assertTrue(Helper.readTextFile(f.getPath()).contains("1.2.840.10008.1.2.4.70")); // JPEG lossless
      assertEquals(f.length() + " " + (f.length() + new File(f.getParent(), "r.dcm").length()), sql("SELECT concat_ws(' ',SIZE,"
        + "(SELECT SUMSIZE FROM Dcstudy WHERE STYIUID=?)) FROM Dcobject WHERE STYIUID=? AND FNAME='i.dcm'", s, s));
    }
  }

  @Test
  public void copyCopiesTheStudyFilesIntoTheFolder() throws Exception {
    File dir = new File("target/copy8808").getAbsoluteFile();
    Helper.removeDirectoryRecursively(dir.getPath());
    assertTrue(run(new DcCopy(), S1, "cFolder", dir.getPath()).contains("no folder"));
    dir.mkdirs();
    String p = run(new DcCopy(), BOTH + " " + U + "none", "cFolder", dir.getPath());
    assertTrue(p, p.contains(S1 + ": 2 files copied to " + dir + "/" + S1) && p.contains("none: no files"));
    for (String s : new String[] { S1, S2 }) assertTrue(new File(dir, s + "/i.dcm").exists() && new File(dir, s + "/r.dcm").exists());
  }

  @Test
  public void notifyNeedsItsLicenceMailsThroughSendmailAndNamesGroupMembersWithoutAddress() throws Exception {
    DcNotify n = new DcNotify();
    assertEquals("No license for notify action....<BR>\n", run(n, BOTH, "cEmail", "ann@localhost"));
    String to = "ann" + System.nanoTime() + "@localhost";
    assertEquals(0, DcNotify.sendMail(is, to, "Notification", "the text", "<B>the html</B>", "ann8808"));
    String mail = Helper.readTextFile("/tmp/ann8808.mail");
    assertTrue(mail, mail.startsWith("To: " + to + "\nFrom: \"imagemedical Notification Server\" support@localhost\n")
      && mail.contains("multipart/alternative") && mail.contains("text/plain") && mail.contains("the text\n--")
      && mail.contains("text/html") && mail.contains("<B>the html</B>"));
    int got = 0; // the mails that the stand-in of /usr/sbin/sendmail (site/db.sh) keeps
    for (File f : new File("/var/mail/imagemedical").listFiles())
      if (("X-Envelope-To: " + to + "\n" + mail).equals(Helper.readTextFile(f.getPath()))) got++;
    assertEquals(1, got);
    String html = LayoutCache.getSystemLayout(is, "notify").getHtml("", "viewonly", // the HTML body
      new NotifyDataSource(is, "admin/new", "admin's new", Arrays.asList(S1, S2), IMTypeur.fullRight()));
    assertTrue(html, html.contains("Doe"));
    sql("DELETE FROM Access WHERE AGROUP='Grp8808'"); // a group: its members without an address are named
    sql("INSERT INTO Access (ID, AGROUP, EMAIL) VALUES ('g8808a', 'Grp8808', 'a@localhost'), ('g8808b', 'Grp8808', ''), ('g8808c', 'Grp8808', 'c')");
    n.setList("#Grp8808", "new");
    String form = n.createParamInput(is);
    sql("DELETE FROM Access WHERE AGROUP='Grp8808'");
    assertTrue(form, form.contains("Users with no valid e-mail") && form.contains("g8808b<BR>") && form.contains("g8808c<BR>") && !form.contains("g8808a"));
  }
}
