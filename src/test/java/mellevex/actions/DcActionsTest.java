/*
 * Runs the six DICOM actions directly, not through the page, against an IMSession whose output is
 * captured by the Out writer. Before each test both studies are registered again and the session
 * is set up as admin, so every action starts from the same studies. The run helper feeds the
 * action its parameters like a request, then runs it on a space-separated list of UIDs and returns
 * only what that run printed. Tests that need a DICOM peer, a printer folder, an archive or a mail
 * group create it, and undo it in finally blocks or before their assertions. A UID ending in
 * "none" checks how each action reports an unknown study.
 */
package mellevex.actions;

import static mellevex.imsession.SampleSite.dicom;
import static mellevex.imsession.SampleSite.freePort;
import static mellevex.imsession.SampleSite.keep;
import static mellevex.imsession.SampleSite.restore;
import static mellevex.imsession.SampleSite.sql;
import static mellevex.imsession.SampleSite.storescp;
import static mellevex.imsession.SampleSite.study;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

  /**
   * BOTH is the space-separated UID list that runActions takes.
   */
  static final String U = "2.25.8808.", S1 = U + "1", S2 = U + "2", BOTH = S1 + " " + S2;
  IMSession is;
  Out out;

  /** Keeps what the actions print. */
  static class Out extends JspWriter {
    /**
     * Collects everything the action prints, so run can return it as one string.
     */
    StringWriter m_w = new StringWriter();
    /**
     * A buffer size of 0 and no auto-flush: each write goes straight to the StringWriter.
     */
    Out() { super(0, false); }
    /**
     * String.valueOf turns every primitive and null into text, so all print and println overloads
     * below can share this method.
     */
    void p(Object o) { m_w.write(String.valueOf(o)); }
    public void write(char[] c, int off, int len) { m_w.write(c, off, len); }
    public void newLine() { p("\n"); }
    public void print(boolean v) { p(v); } public void print(char v) { p(v); } public void print(int v) { p(v); } public void print(long v) { p(v); }
    public void print(float v) { p(v); } public void print(double v) { p(v); } public void print(char[] v) { p(new String(v)); }
    public void print(String v) { p(v); } public void print(Object v) { p(v); } public void println() { p("\n"); }
    public void println(boolean v) { p(v + "\n"); } public void println(char v) { p(v + "\n"); } public void println(int v) { p(v + "\n"); }
    public void println(long v) { p(v + "\n"); } public void println(float v) { p(v + "\n"); } public void println(double v) { p(v + "\n"); }
    public void println(char[] v) { p(new String(v) + "\n"); } public void println(String v) { p(v + "\n"); } public void println(Object v) { p(v + "\n"); }
    /**
     * With no buffer there is nothing to clear or flush, and getRemaining reports 0 free buffer
     * bytes to match.
     */
    public void clear() { } public void clearBuffer() { } public void flush() { } public void close() { } public int getRemaining() { return 0; }
  }

  @Before
  public void setUp() throws Exception {
    // Both studies are registered before every test, so the changes one test makes (deletion,
    // compression, removed reports) do not carry over.
    study(S1);
    study(S2);
    is = new IMSession(null, null, null);
    is.out = out = new Out();
    is.regID = "admin";
    // The session must hold the admin user and a rights string before any action runs.
    is.regRights = "ASDFOR";
    is.http_server = "localhost";
    is.imRequest = new mellevex.http.IMRequest();
    // Makes sure the studylocks folder exists before an action runs on these studies.
    new File(IMEnv.getEnv("VAR") + "/studylocks").mkdirs();
  }

  /** Runs the action with the parameters (name, value, ...) on the studies; what it printed. */
  String run(DcAction a, String studies, String... params) throws Exception {
    Map<String, String[]> p = new HashMap<String, String[]>();
    // Each name/value pair becomes a one-element array, as in a servlet request's parameter map;
    // params therefore has to hold an even count.
    for (int i = 0; i < params.length; i += 2) p.put(params[i], new String[] { params[i + 1] });
    a.setList("admin", "");
    a.processParamInput(p, is);
    // Clears what earlier runs printed, so the result holds this run's output only.
    out.m_w.getBuffer().setLength(0);
    // Runs only after setList and processParamInput have given the action its list and parameters.
    a.runActions(is, studies);
    return out.m_w.toString();
  }

  @Test
  public void theActionsAreFoundByNameAndFieldIdNotifyOnlyWithItsLicence() {
    String names = "";
    // Collects name:field-ID pairs in the order the manager returns its actions.
    for (DcAction a : DcActionManager.getActions()) names += a.getName() + ":" + a.getFID() + " ";
    assertEquals("Delete:ADEL PrintRep:APRT Forward:AFWD Retrieve:ARET Compress:ACMP Copy:ACPY ", names);
    assertTrue(DcActionManager.getActionForName("Forward") instanceof DcForward);
    assertTrue(DcActionManager.getActionForColID("ARET") instanceof DcRetrieve);
    // Two lookups of the same name yield different objects, so an action's parameters never leak
    // between callers.
    assertTrue(DcActionManager.getActionForName("Copy") != DcActionManager.getActionForName("Copy"));
    // Unknown names, Notify without its licence and null all give null from both lookups.
    for (String n : new String[] { "Notify", "NOTF", "Nothing", null })
      assertTrue(DcActionManager.getActionForName(n) == null && DcActionManager.getActionForColID(n) == null);
  }

  @Test
  public void printRepPrintsTheReportsOnThePrinter() throws Exception {
    File printer = new File(IMEnv.getEnv("VAR") + "/printer/pr8808");
    // Removes the printer folder left by an earlier run, so the later count of job files sees this
    // run only.
    Helper.removeDirectoryRecursively(printer.getPath());
    // Without a cPrinter parameter the action reports that there is no printer.
    assertTrue(run(new DcPrintRep(), S1).contains("no printer"));
    // Removing S2's report rows makes S2 print "no report" while S1 still prints.
    sql("DELETE FROM Dcreport WHERE STYIUID=?", S2);
    String p = run(new DcPrintRep(), BOTH + " " + U + "none", "cPrinter", "pr8808");
    assertTrue(p, p.contains(S1 + ": printed on pr8808") && p.contains(S2 + ": no report") && p.contains("none: unknown study"));
    // Exactly one job file: only S1 had a report to print.
    assertEquals(1, printer.list().length);
    String job = Helper.readTextFile(printer + "/" + printer.list()[0]);
    // The job begins with a title naming the study and a patient line with the name and patient
    // ID, and lists each interpretation with its type, status and author.
    assertTrue(job, job.startsWith("Title: Report " + S1 + "\nPatient: Doe^Jane (P2.25.8808)\n")
      && job.contains("Interpretation 1 (REPORT): APPROVED, author Smith^Ann"));
  }

  @Test
  public void forwardSendsTheStudiesToTheDicomPeer() throws Exception {
    File dir = new File("target/fwdpeer").getAbsoluteFile();
    Helper.removeDirectoryRecursively(dir.getPath());
    int port = freePort();
    // A DICOM receiver on a free port that writes what it gets into dir under the AE title
    // PEER8808.
    Process peer = storescp("PEER8808", dir, port);
    try {
      sql("DELETE FROM Target WHERE ID='PEER8808'");
      // Registers the receiver as a target of type D with host, port and AE title; the port is
      // passed as a string parameter.
      sql("INSERT INTO Target (ID, TYPE, HOST, PORT, AE) VALUES ('PEER8808', 'D', '127.0.0.1', ?, 'PEER8808')", "" + port);
      DcForward fwd = new DcForward();
      assertTrue(run(fwd, S1, "cDevice", "NONE").contains("unknown device NONE"));
      assertTrue(run(new DcCompress(), S2).contains("1 of 1 images compressed")); // sent as JPEG lossless
      String p = run(fwd, BOTH + " " + U + "none", "cDevice", "PEER8808");
      // Each study sends its two objects, image and report.
      assertTrue(p, p.contains(S1 + ": 2 objects sent to PEER8808") && p.contains(S2 + ": 2 objects sent") && p.contains("none: no objects"));
      // After the run the form preselects the device just used.
      assertTrue(fwd.createParamInput(is).contains("<OPTION SELECTED>PEER8808</OPTION>"));
      // Received files are named by a modality prefix and the object's UID, here image .1 and
      // report .9.
      for (String s : new String[] { S1, S2 }) assertTrue(new File(dir, "CT." + s + ".1").exists() && new File(dir, "SRt." + s + ".9").exists());
    } finally {
      // Stopping the receiver and deleting its target row run even when an assertion fails.
      peer.destroy();
      sql("DELETE FROM Target WHERE ID='PEER8808'");
    }
  }

  @Test
  public void retrieveStagesTheArchivedPriorsOfEachStudy() throws Exception {
    // held is a prior the archive can serve and notHeld one it cannot; the nuked marker in TMP
    // makes held a study that must not be asked for.
    String held = U + "A", notHeld = U + "B", nuked = IMEnv.getEnv("TMP") + "/nuked." + held;
    // Keeps the archive configuration so finally can restore it.
    Map<String, String> archives = keep(IMEnv.ARCHIVE_CONF);
    File dir = new File("target/archive8808").getAbsoluteFile();
    Helper.removeDirectoryRecursively(dir.getPath());
    // Places one CT object for held under the folder the archive server serves.
    dicom(new File(dir, "held/" + held + "/i.dcm"), held, "(0008,0016) UI =CTImageStorage\n(0008,0018) UI [" + held + ".1]\n", false);
    int port = freePort();
    // Receives the staged objects under the site's own AE title, so they reach this site.
    Process receiver = storescp(IMEnv.getEnv("DICOM_AE_TITLE"), new File(dir, "received"), port);
    // Port 0 lets the server pick a free port; it reads from the held folder and sends to the
    // receiver's port.
    com.sun.net.httpserver.HttpServer server = ArchiveServerStandIn.start(0, new File(dir, "held"), port);
    try {
      // Points ARCHIVE1 at the server's actual port.
      Helper.writeTextFile(IMEnv.ARCHIVE_CONF, "ARCHIVE1=http://127.0.0.1:" + server.getAddress().getPort() + "/stage\n");
      for (String prior : new String[] { held, notHeld }) {
        sql("DELETE FROM Archive WHERE STYIUID=?", prior);
        // Both priors are listed in the Archive table under ARCHIVE1 for S1's patient, so S1
        // counts them as priors.
        sql("INSERT INTO Archive (STYIUID, RSRC, PID, MODALITY, THEDATE) VALUES (?, 'ARCHIVE1', 'P2.25.8808', 'CT', '20000101')", prior);
        // Clears stored state and the reference count of both priors, so neither looks staged from
        // an earlier run.
        new File(IMEnv.getEnv("VAR") + "/storestate/" + prior + ".rec").delete();
        Helper.writeTextFile(IMEnv.getEnv("VAR") + "/refcount/STUDYDIR/" + Helper.encodeByRty(prior) + ".rec", null);
      }
      sql("DELETE FROM Dcstudy WHERE STYIUID=?", S2); // S1's newest 2 priors (MaxPriors): the archived ones
      Helper.writeTextFile(nuked, ""); // a nuked prior is not asked for
      // With held marked nuked and notHeld not obtainable, nothing is staged and the run fails.
      assertTrue(run(new DcRetrieve(), S1).contains(S1 + ": failed"));
      assertFalse(PriorToolbox.isStagedArchive(held));
      new File(nuked).delete();
      String p = run(new DcRetrieve(), S1);
      // With the marker gone, held is staged but notHeld still cannot be, so the study as a whole
      // still fails.
      assertTrue(p, p.contains(S1 + ": failed") && PriorToolbox.isStagedArchive(held) && !PriorToolbox.isStagedArchive(notHeld));
      assertTrue(PriorToolbox.isStagedQR(held, "ARCHIVE1") && new File(dir, "received/CT." + held + ".1").exists());
      // Once notHeld is no longer listed in the archive, only held remains as a prior.
      sql("DELETE FROM Archive WHERE STYIUID=?", notHeld);
      Helper.removeDirectoryRecursively(dir + "/held/" + held); // staged: not asked again
      assertTrue(run(new DcRetrieve(), S1).contains(S1 + ": succeeded"));
    } finally {
      // Stops server and receiver and restores the configuration and Archive rows even on failure.
      server.stop(0);
      receiver.destroy();
      restore(archives);
      sql("DELETE FROM Archive WHERE STYIUID IN (?, ?)", held, notHeld);
    }
  }

  @Test
  public void compressMakesTheImagesJpegLosslessAndCountsTheirSizes() throws Exception {
    String p = run(new DcCompress(), BOTH + " " + U + "none");
    // Each study has one image; the report is not counted as an image, and the unknown UID has
    // none.
    assertTrue(p, p.contains(S1 + ": 1 of 1 images compressed") && p.contains(S2 + ": 1 of 1") && p.contains("none: no images"));
    for (String s : new String[] { S1, S2 }) {
      File f = new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, s), "i.dcm");
      // Reads the binary file as text only to find the transfer syntax UID string in it.
      assertTrue(Helper.readTextFile(f.getPath()).contains("1.2.840.10008.1.2.4.70")); // JPEG lossless
      // After compression the object row's SIZE equals the new file length, and the study's
      // SUMSIZE equals that plus the report's file size.
      assertEquals(f.length() + " " + (f.length() + new File(f.getParent(), "r.dcm").length()), sql("SELECT concat_ws(' ',SIZE,"
        + "(SELECT SUMSIZE FROM Dcstudy WHERE STYIUID=?)) FROM Dcobject WHERE STYIUID=? AND FNAME='i.dcm'", s, s));
    }
  }

  @Test
  public void copyCopiesTheStudyFilesIntoTheFolder() throws Exception {
    File dir = new File("target/copy8808").getAbsoluteFile();
    Helper.removeDirectoryRecursively(dir.getPath());
    // The folder must already exist; the action does not create it.
    assertTrue(run(new DcCopy(), S1, "cFolder", dir.getPath()).contains("no folder"));
    dir.mkdirs();
    String p = run(new DcCopy(), BOTH + " " + U + "none", "cFolder", dir.getPath());
    // Each study's files go into a subfolder named by its UID.
    assertTrue(p, p.contains(S1 + ": 2 files copied to " + dir + "/" + S1) && p.contains("none: no files"));
    for (String s : new String[] { S1, S2 }) assertTrue(new File(dir, s + "/i.dcm").exists() && new File(dir, s + "/r.dcm").exists());
  }

  @Test
  public void notifyNeedsItsLicenceMailsThroughSendmailAndNamesGroupMembersWithoutAddress() throws Exception {
    DcNotify n = new DcNotify();
    // Without the licence the action prints just this one line and does nothing else.
    assertEquals("No license for notify action....<BR>\n", run(n, BOTH, "cEmail", "ann@localhost"));
    String to = "-ann" + System.nanoTime() + "@localhost"; // an address that begins like an option
    // The mail name ann8808 decides the name of the kept copy read below; 0 means sending
    // succeeded.
    assertEquals(0, DcNotify.sendMail(is, to, "Notification", "the text", "<B>the html</B>", "ann8808"));
    String mail = Helper.readTextFile(IMEnv.getEnv("TMP") + "/ann8808.mail"); // the site's own folder, not the shared /tmp
    // A multipart/alternative mail with a plain-text part followed by an HTML part.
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
    // One member has a valid address, one an empty one and one a value without a domain.
    sql("INSERT INTO Access (ID, AGROUP, EMAIL) VALUES ('g8808a', 'Grp8808', 'a@localhost'), ('g8808b', 'Grp8808', ''), ('g8808c', 'Grp8808', 'c')");
    // A list beginning with "#" names a group.
    n.setList("#Grp8808", "new");
    String form = n.createParamInput(is);
    // Deletes the group rows before asserting, so they are gone even if the assertion fails.
    sql("DELETE FROM Access WHERE AGROUP='Grp8808'");
    // Members with an empty or incomplete address are listed as lacking an e-mail; the member with
    // a valid address is not.
    assertTrue(form, form.contains("Users with no valid e-mail") && form.contains("g8808b<BR>") && form.contains("g8808c<BR>") && !form.contains("g8808a"));
  }
}
