/*
 * Builds DICOM objects from dump text into the DATA repository and registers them with the Dcreg
 * command, then checks the Dcstudy, Dcobject and Dcreport rows, the logs and the stored state.
 * Each test first clears every row, folder, state file and marker of its study UID. The helpers
 * layer up: object makes the dump text, image and report add an image or a report to it, write
 * turns it into a file in a given folder and returns its size so size sums can be checked. Log
 * checks only read what was appended since @Before recorded each log's length. The tests also use
 * DicomParser, ReportDicomFile and the recompute methods of RegisterDicomFile directly, plus the
 * error codes and the queued task of registration.
 */
package mellevex.dicom;

import static mellevex.imsession.SampleSite.dicom;
import static mellevex.imsession.SampleSite.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cases.Dcreg;
import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * Registration of DICOM objects (cases.Dcreg) against the local MariaDB, and its rules.
 */
public class RegisterDicomFileTest {

  /**
   * SOP class UID given to every report object.
   */
  static final String SR = "1.2.840.10008.5.1.4.1.1.88.11";

  /** Removes everything of the study: rows, folders, state, marker. */
  static String clean(String study) throws Exception {
    // Deletes the study's rows from all three tables before its folders, state file and nuked
    // marker.
    for (String t : new String[] { "Dcstudy", "Dcobject", "Dcreport" }) sql("DELETE FROM " + t + " WHERE STYIUID=?", study);
    Helper.removeDirectoryRecursively(RepositoryHandler.getLocation(RepositoryHandler.DATA, study));
    Helper.removeDirectoryRecursively(RepositoryHandler.getLocation(RepositoryHandler.PROCESSED, study));
    new File(IMEnv.getEnv("VAR") + "/storestate/" + study + ".rec").delete();
    new File(IMEnv.getEnv("TMP") + "/nuked." + study).delete();
    return study;
  }

  static String study(String study, String col) throws Exception {
    // Returns the column value of the study's Dcstudy row; with no row it returns null.
    return sql("SELECT " + col + " FROM Dcstudy WHERE STYIUID=?", study);
  }

  /** The dcmdump-style text of an object: its class and UID, date and patient (P&lt;study&gt;), and more. */
  static String object(String study, String sop, String sopClass, String more) {
    // Every object gets the same date and patient name, and patient ID "P" followed by the study
    // UID.
    return "(0008,0016) UI [" + sopClass + "]\n(0008,0018) UI [" + sop + "]\n(0008,0020) DA [20240102]\n"
      + "(0010,0010) PN [Doe^John]\n(0010,0020) LO [P" + study + "]\n" + more;
  }

  /** Writes the object (of the study UID study) as DATA/folder/name; its size. */
  static long write(boolean implicit, String study, String folder, String name, String dump) throws Exception {
    // The file's own study UID is given separately from the folder, so a mismatch can be built.
    dicom(file(folder, name), study, dump, implicit);
    return file(folder, name).length();
  }

  /** A 2x2 image of a series (UID sop + ".s") written as DATA/study/name; its size. */
  static long image(boolean implicit, String study, String name, String sop, String modality) throws Exception {
    // Each image gets its own series UID (sop + ".s"); 2 rows by 2 columns of 16-bit words give 8
    // bytes of pixel data.
    return write(implicit, study, study, name, object(study, sop, "1.2.840.10008.5.1.4.1.1.2", "(0008,0060) CS [" + modality
      + "]\n(0020,000e) UI [" + sop + ".s]\n(0028,0010) US 2\n(0028,0011) US 2\n(7fe0,0010) OW 0000\\0000\\0000\\0000\n"));
  }

  /** A report (DATA/study/r.dcm) of the interpretations (uid, author, status, more of the item; ...); its size. */
  static long report(boolean implicit, String study, String sop, String... interpretations) throws Exception {
    // Interpretations go into an undefined-length sequence closed by a delimitation item.
    String items = "(4008,0050) SQ (Sequence with undefined length)\n";
    // interpretations come in groups of four, so its length must be a multiple of 4; the fourth
    // value is appended as-is and must end in a newline when not empty.
    for (int i = 0; i < interpretations.length; i += 4)
      items += "(fffe,e000) na (Item with undefined length)\n(0008,1155) UI [" + interpretations[i] + "]\n(4008,010c) PN ["
        + interpretations[i + 1] + "]\n(4008,0212) CS [" + interpretations[i + 2] + "]\n" + interpretations[i + 3]
        + "(fffe,e00d) na (ItemDelimitationItem)\n";
    return write(implicit, study, study, "r.dcm", object(study, sop, SR, items + "(fffe,e0dd) na (SequenceDelimitationItem)\n"));
  }

  static File file(String study, String name) {
    return new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, study), name);
  }

  static int dcreg(String... args) {
    return new Dcreg().run(args);
  }

  /** The lines the log got since the test started. */
  String log(String name) {
    String s = Helper.readTextFile(IMEnv.getEnv("LOG_DIR") + "/" + name);
    // Skips the part that was there before the test; Math.min gives "" when the log is shorter
    // than recorded.
    return s == null ? "" : s.substring(Math.min(s.length(), m_logStart.getOrDefault(name, 0)));
  }

  Map<String, Integer> m_logStart = new HashMap<String, Integer>();

  @Before
  public void markLogs() {
    // Records each log's current length before every test.
    for (String name : new String[] { "local1.log", "stubs.log" }) m_logStart.put(name, log(name).length());
  }

  @Test
  public void registersImagesAndReportIntoOneStudy() throws Exception {
    String s = clean("1.2.999.1");
    // Sums the sizes of the explicit-VR CT, the implicit-VR MR and the two-interpretation report.
    long size = image(false, s, "a.dcm", s + ".1", "CT") + image(true, s, "b.dcm", s + ".2", "MR") + report(false, s, s + ".3",
      s + ".3.1", "Smith^Ann", "APPROVED", "", s + ".3.2", "Brown^Bob", "TRANSCRIBED", "(f215,1020) LO [ABNORMAL]\n");
    for (String f : new String[] { "a.dcm", "b.dcm", "r.dcm" }) assertEquals(0, dcreg("-f", f, "-s", s));
    // 3 objects, 2 images, 2 series (one per image) and SUMSIZE equal to the three files' sizes.
    assertEquals("3 2 2 " + size, study(s, "concat_ws(' ',NUMOFOBJ,NUMOFIMG,NUMOFSER,SUMSIZE)"));
    // The lowest SOP UID of the study is the first image's, and the date and name come from the
    // dumps.
    assertEquals("MR\\CT " + s + ".1 Doe^John 20240102", study(s, "concat_ws(' ',MODALITY,MINSOPIUID,PNAME,THEDATE)"));
    assertEquals("60 60 1 Brown^Bob", study(s, "concat_ws(' ',MAINST,REPORTST,NORMALST,THERAD)"));
    // Each interpretation gets its own Dcreport row, both referring to the report's SOP UID.
    assertEquals("2", sql("SELECT count(*) FROM Dcreport WHERE STYIUID=? AND RESIUID=?", s, s + ".3"));
    assertTrue(new File(RepositoryHandler.getLocation(RepositoryHandler.PROCESSED, s), "a.dcm.pixeldata.raw").exists());
    assertTrue(log("local1.log").contains("INFO STUDY acquire system a.dcm " + s + " Doe^John CT - - - - - - - study_inserted P" + s + " - 20240102 - -"));
    assertTrue(log("local1.log").contains("INFO OBJECT acquire system b.dcm " + s + " Doe^John MR -"));
    assertEquals(0, dcreg("-f", "a.dcm", "-s", s));
    assertEquals(0, dcreg("-f", "a.dcm", "-s", s, "-r", "-u", "ann"));
    // Registering a.dcm again, with or without -r, adds no row.
    assertEquals("3", sql("SELECT count(*) FROM Dcobject WHERE STYIUID=?", s));
    // With -r and -u the log line says reindex and names the user instead of acquire and system.
    assertTrue(log("local1.log").contains("INFO OBJECT reindex ann a.dcm " + s));
  }

  @Test
  public void refusesBadObjectsAndSkipsDeletedStudies() throws Exception {
    String s = clean("1.2.999.2");
    // The file lies in s's folder but carries the study UID 1.2.999.x, so registration fails with
    // -6.
    write(false, "1.2.999.x", s, "m.dcm", object(s, s + ".1", "1.2.840.10008.5.1.4.1.1.2", ""));
    assertEquals(-6, dcreg("-f", "m.dcm", "-s", s));
    assertTrue(log("local1.log").contains("ERROR OBJECT dcreg system m.dcm " + s + " - - - - - - - - - Study_IUID_mismatch_1.2.999.x"));
    // An empty dump gives an object without a SOP UID, refused with -4.
    write(true, s, s, "n.dcm", "");
    assertEquals(-4, dcreg("-f", "n.dcm", "-s", s));
    assertTrue(log("local1.log").contains("ERROR OBJECT dcreg system n.dcm " + s + " - - - - - - - - - SOP_IUID_is_missing"));
    image(false, s, "a.dcm", s + ".1", "CT");
    Helper.writeTextFile(IMEnv.getEnv("TMP") + "/nuked." + s, "");
    // The nuked marker makes registration return 0.
    assertEquals(0, dcreg("-f", "a.dcm", "-s", s));
    new File(IMEnv.getEnv("TMP") + "/nuked." + s).delete();
    StoreState ss = new StoreState(s);
    ss.modify(Arrays.asList("--ProcessMode", "Deleted"));
    // A ProcessMode of Deleted also yields 0, and the study ends without a Dcstudy row.
    assertEquals(0, dcreg("-f", "a.dcm", "-s", s));
    assertNull(study(s, "STYIUID"));
  }

  @Test
  public void recomputesStatusAndStatisticsFromTheTables() throws Exception {
    String s = clean("1.2.999.3");
    image(false, s, "a.dcm", s + ".1", "CT");
    report(true, s, s + ".3", s + ".3.1", "Smith^Ann", "PRELIMINARY", "");
    assertEquals(0, dcreg("-f", "a.dcm", "-s", s));
    assertEquals(0, dcreg("-f", "r.dcm", "-s", s));
    // With only a PRELIMINARY report the main status is 50.
    assertEquals("50", study(s, "MAINST"));
    sql("UPDATE Dcreport SET ISTATUS='FINAL', RBIRADS='2' WHERE STYIUID=?", s);
    // Recomputes from the Dcreport rows after they were edited directly: FINAL gives 100 and
    // SBIRADS follows RBIRADS.
    assertTrue(RegisterDicomFile.updateStudyOnReportTable(s));
    assertEquals("100 2", study(s, "concat_ws(' ',MAINST,SBIRADS)"));
    sql("DELETE FROM Dcobject WHERE SOPIUID=?", s + ".1");
    assertTrue(RegisterDicomFile.updateStudyOnObjectTable(s));
    // With the image row gone, only the report remains: 1 object, no images, no series, and the
    // report's SOP UID is now the lowest.
    assertEquals("1 0 0 " + s + ".3", study(s, "concat_ws(' ',NUMOFOBJ,NUMOFIMG,NUMOFSER,MINSOPIUID)"));
    sql("DELETE FROM Dcobject WHERE STYIUID=?", s);
    assertTrue(RegisterDicomFile.updateStudyOnObjectTable(s));
    // With no object rows left the counts drop to 0 and MINSOPIUID takes the value ZZZZZZZ.
    assertEquals("0 ZZZZZZZ", study(s, "concat_ws(' ',NUMOFOBJ,MINSOPIUID)"));
  }

  @Test
  public void parsesExplicitAndImplicitVRLittleEndian() throws Exception {
    // The same checks run once per encoding; clean keeps the two rounds apart.
    for (boolean implicit : new boolean[] { false, true }) {
      String s = clean("1.2.999.4");
      File f = file(s, "a.dcm");
      image(implicit, s, "a.dcm", s + ".1", "CT");
      report(implicit, s, s + ".2", "9.1", "A^B", "FINAL", "", "9.2", "C^D", "DICTATED", "");
      // parse(folder) writes the pixel data as pixeldata.raw into this folder.
      File out = new File(IMEnv.getEnv("TMP"), "parsertest");
      out.mkdirs();
      DicomParser dp = new DicomParser(f.getPath());
      assertTrue(dp.parse(out.getPath()));
      assertEquals("CT", dp.getDataset().getElementValue(0x0008, 0x0060));
      assertEquals("2", dp.getDataset().getElementValue(0x0028, 0x0011));
      assertEquals(s + ".1", dp.getDataset().getElementValue(0x0008, 0x0018));
      // The image has no accession number, so that element reads as null.
      assertNull(dp.getDataset().getElementValue(0x0008, 0x0050));
      // 2 by 2 pixels of 2 bytes each give 8 bytes.
      assertEquals(8, new File(out, "pixeldata.raw").length());
      Helper.removeDirectoryRecursively(out.getPath());
      dp = new DicomParser(file(s, "r.dcm").getPath());
      assertTrue(dp.parse());
      // The items of the interpretation sequence, in file order; item 1 is the second
      // interpretation.
      List<DicomParser.Dataset> items = dp.getDataset().getItems(0x4008, 0x0050);
      assertEquals("9.2 C^D", items.get(1).getElementValue(0x0008, 0x1155) + " " + items.get(1).getElementValue(0x4008, 0x010C));
      ReportDicomFile rdf = (ReportDicomFile) DicomFile.createDicomFile(dp);
      assertEquals(2, rdf.getNumberOfInterpretations());
      // A FINAL and a DICTATED interpretation together give report status 40.
      assertEquals(40, rdf.getReportStatus());
      rdf.setCurrentItem(2, 1);
      // For the selected item, SOPIUID gives the interpretation UID and RESIUID the report's own
      // SOP UID.
      assertEquals("9.2 2 REPORT " + s + ".2", rdf.getValueForDbName("SOPIUID") + " " + rdf.getValueForDbName("INTID")
        + " " + rdf.getValueForDbName("ITYPE") + " " + rdf.getValueForDbName("RESIUID"));
    }
    Helper.writeTextFile(IMEnv.getEnv("TMP") + "/plain.txt", "not DICOM");
    // A file that is not DICOM makes parse return false.
    assertFalse(new DicomParser(IMEnv.getEnv("TMP") + "/plain.txt").parse());
  }

  @Test
  public void convertsReportStatuses() {
    assertEquals(80, ReportDicomFile.convertStatusId("APPROVED"));
    // Matching ignores case, a numeric string passes through as its number, and empty or null give
    // 0.
    assertEquals(100, ReportDicomFile.convertStatusId("final"));
    assertEquals(40, ReportDicomFile.convertStatusId("RECORDED"));
    assertEquals(50, ReportDicomFile.convertStatusId("50"));
    assertEquals(0, ReportDicomFile.convertStatusId(""));
    assertEquals(0, ReportDicomFile.convertStatusId(null));
  }

  @Test
  public void completesAndCorrectsOrders() throws Exception {
    String o = clean("1.2.999.5");
    String s = clean("1.2.999.6");
    // An object with an accession number whose private status element carries -50.
    write(false, o, o, "o.dcm", object(o, o + ".1", "1.2.840.10008.5.1.4.1.1.7", "(0008,0050) SH [ACC5]\n(f215,ba02) IS [-50]\n"));
    assertEquals(0, dcreg("-f", "o.dcm", "-s", o));
    // The private element sets the main status to -50.
    assertEquals("-50 Doe^John", study(o, "concat_ws(' ',MAINST,PNAME)"));
    // Changing the patient name in the row shows that the next study's name comes from this row,
    // not from its file.
    sql("UPDATE Dcstudy SET PNAME='Order^Name' WHERE STYIUID=?", o);
    write(false, s, s, "a.dcm", object(s, s + ".1", "1.2.840.10008.5.1.4.1.1.2", "(0008,0050) SH [ACC5]\n"));
    assertEquals(0, dcreg("-f", "a.dcm", "-s", s));
    // A new study with the same accession number takes the patient name of the existing row.
    assertEquals("Order^Name", study(s, "PNAME"));
    image(false, o, "a.dcm", o + ".2", "CT");
    assertEquals(0, dcreg("-f", "a.dcm", "-s", o));
    // Registering an image into o passes to the logged tool a change of the file's study UID
    // (0020,000d) to o's UID.
    assertTrue(log("stubs.log").contains("-t \"(0020,000d)\" -r UI -v \"" + o + "\""));
    StoreState ss = new StoreState(o);
    ss.load();
    // Registration stores dontedit=no in the study's state.
    assertEquals("no", ss.getAttribute("dontedit"));
  }

  @Test
  public void errorCodesAndTheQueuedTask() throws Exception {
    // Without -f the command returns 2; a file that does not exist gives -1.
    assertEquals(2, dcreg("-s", "1.2.999.7"));
    assertEquals(-1, dcreg("-f", "x.dcm", "-s", clean("1.2.999.7")));
    // Queues the registration as a task file in TMP named taskd.cpu.* instead of running it.
    RegisterDicomFile.startDcreg("1.2.999.7", "x.dcm", "ann", true, null, false);
    File[] tasks = new File(IMEnv.getEnv("TMP")).listFiles((d, n) -> n.startsWith("taskd.cpu."));
    String task = Helper.readTextFile(tasks[tasks.length - 1].getPath());
    // Deletes every task file found, so later runs start without them.
    for (File t : tasks) t.delete();
    assertTrue(task.contains("kind=class\n"));
    // The command line quotes each value and adds -r and -u because reindex is true and a user is
    // given.
    assertTrue(task.contains("command=cases.Dcreg -f \"x.dcm\" -s \"1.2.999.7\" -r -u \"ann\"\n"));
  }
}
