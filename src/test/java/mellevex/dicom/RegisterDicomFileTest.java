package mellevex.dicom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cases.Dcreg;
import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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

  static final String SR = "1.2.840.10008.5.1.4.1.1.88.11";

  /** Removes everything of the study: rows, folders, state, marker. */
  static String clean(String study) throws Exception {
    for (String t : new String[] { "Dcstudy", "Dcobject", "Dcreport" }) sql("DELETE FROM " + t + " WHERE STYIUID=?", study);
    Helper.removeDirectoryRecursively(RepositoryHandler.getLocation(RepositoryHandler.DATA, study));
    Helper.removeDirectoryRecursively(RepositoryHandler.getLocation(RepositoryHandler.PROCESSED, study));
    new File(IMEnv.getEnv("VAR") + "/storestate/" + study + ".rec").delete();
    new File(IMEnv.getEnv("TMP") + "/nuked." + study).delete();
    return study;
  }

  /** Runs the statement; for a query, the first column of the first row (or null). */
  static String sql(String q, String... params) throws Exception {
    PreparedStatement ps = IMEnv.getDB().prepareStatement(q);
    for (int i = 0; i < params.length; i++) ps.setString(i + 1, params[i]);
    if (!q.startsWith("SELECT")) {
      ps.executeUpdate();
      return null;
    }
    ResultSet rs = ps.executeQuery();
    String v = rs.next() ? rs.getString(1) : null;
    ps.close();
    return v;
  }

  static String study(String study, String col) throws Exception {
    return sql("SELECT " + col + " FROM Dcstudy WHERE STYIUID=?", study);
  }

  static DicomWriter object(boolean explicit, String study, String sop, String sopClass) {
    return new DicomWriter(explicit).add(0x0008, 0x0016, "UI", sopClass).add(0x0008, 0x0018, "UI", sop)
      .add(0x0008, 0x0020, "DA", "20240102").add(0x0010, 0x0010, "PN", "Doe^John")
      .add(0x0010, 0x0020, "LO", "P" + study).add(0x0020, 0x000D, "UI", study);
  }

  /** A 2x2 image of a series (UID sop + ".s") written as DATA/study/name. */
  static File image(boolean explicit, String study, String name, String sop, String modality) throws Exception {
    return object(explicit, study, sop, "1.2.840.10008.5.1.4.1.1.2").add(0x0008, 0x0060, "CS", modality)
      .add(0x0020, 0x000E, "UI", sop + ".s").addUS(0x0028, 0x0010, 2).addUS(0x0028, 0x0011, 2)
      .add(0x7FE0, 0x0010, "OW", new byte[8]).write(file(study, name));
  }

  static DicomWriter interpretation(boolean explicit, String uid, String author, String status) {
    return new DicomWriter(explicit).add(0x0008, 0x1155, "UI", uid).add(0x4008, 0x010C, "PN", author)
      .add(0x4008, 0x0212, "CS", status);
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
    return s == null ? "" : s.substring(Math.min(s.length(), m_logStart.getOrDefault(name, 0)));
  }

  Map<String, Integer> m_logStart = new HashMap<String, Integer>();

  @Before
  public void markLogs() {
    for (String name : new String[] { "local1.log", "stubs.log", "dcregtest.log" }) m_logStart.put(name, log(name).length());
  }

  @Test
  public void registersImagesAndReportIntoOneStudy() throws Exception {
    String s = clean("1.2.999.1");
    long size = image(true, s, "a.dcm", s + ".1", "CT").length() + image(false, s, "b.dcm", s + ".2", "MR").length();
    size += object(true, s, s + ".3", SR).addSequence(0x4008, 0x0050, interpretation(true, s + ".3.1", "Smith^Ann", "APPROVED"),
      interpretation(true, s + ".3.2", "Brown^Bob", "TRANSCRIBED").add(0xF215, 0x1020, "LO", "ABNORMAL"))
      .write(file(s, "r.dcm")).length();
    for (String f : new String[] { "a.dcm", "b.dcm", "r.dcm" }) assertEquals(0, dcreg("-f", f, "-s", s));
    assertEquals("3 2 2 " + size, study(s, "concat_ws(' ',NUMOFOBJ,NUMOFIMG,NUMOFSER,SUMSIZE)"));
    assertEquals("MR\\CT " + s + ".1 Doe^John 20240102", study(s, "concat_ws(' ',MODALITY,MINSOPIUID,PNAME,THEDATE)"));
    assertEquals("60 60 1 Brown^Bob", study(s, "concat_ws(' ',MAINST,REPORTST,NORMALST,THERAD)"));
    assertEquals("2", sql("SELECT count(*) FROM Dcreport WHERE STYIUID=? AND RESIUID=?", s, s + ".3"));
    assertTrue(new File(RepositoryHandler.getLocation(RepositoryHandler.PROCESSED, s), "a.dcm.pixeldata.raw").exists());
    assertTrue(log("local1.log").contains("INFO STUDY acquire system a.dcm " + s + " Doe^John CT - - - - - - - study_inserted P" + s + " - 20240102 - -"));
    assertTrue(log("local1.log").contains("INFO OBJECT acquire system b.dcm " + s + " Doe^John MR -"));
    assertEquals(0, dcreg("-f", "a.dcm", "-s", s));
    assertEquals(0, dcreg("-f", "a.dcm", "-s", s, "-r", "-u", "ann"));
    assertEquals("3", sql("SELECT count(*) FROM Dcobject WHERE STYIUID=?", s));
    assertTrue(log("local1.log").contains("INFO OBJECT reindex ann a.dcm " + s));
  }

  @Test
  public void refusesBadObjectsAndSkipsDeletedStudies() throws Exception {
    String s = clean("1.2.999.2");
    object(true, "1.2.999.x", s + ".1", "1.2.840.10008.5.1.4.1.1.2").write(file(s, "m.dcm"));
    assertEquals(-6, dcreg("-f", "m.dcm", "-s", s));
    assertTrue(log("local1.log").contains("ERROR OBJECT dcreg system m.dcm " + s + " - - - - - - - - - Study_IUID_mismatch_1.2.999.x"));
    new DicomWriter(false).add(0x0020, 0x000D, "UI", s).write(file(s, "n.dcm"));
    assertEquals(-4, dcreg("-f", "n.dcm", "-s", s));
    assertTrue(log("local1.log").contains("ERROR OBJECT dcreg system n.dcm " + s + " - - - - - - - - - SOP_IUID_is_missing"));
    image(true, s, "a.dcm", s + ".1", "CT");
    Helper.writeTextFile(IMEnv.getEnv("TMP") + "/nuked." + s, "");
    assertEquals(0, dcreg("-f", "a.dcm", "-s", s));
    new File(IMEnv.getEnv("TMP") + "/nuked." + s).delete();
    StoreState ss = new StoreState(s);
    ss.modify(Arrays.asList("--ProcessMode", "Deleted"));
    assertEquals(0, dcreg("-f", "a.dcm", "-s", s));
    assertNull(study(s, "STYIUID"));
  }

  @Test
  public void recomputesStatusAndStatisticsFromTheTables() throws Exception {
    String s = clean("1.2.999.3");
    image(true, s, "a.dcm", s + ".1", "CT");
    object(false, s, s + ".3", SR).addSequence(0x4008, 0x0050, interpretation(false, s + ".3.1", "Smith^Ann", "PRELIMINARY"))
      .write(file(s, "r.dcm"));
    assertEquals(0, dcreg("-f", "a.dcm", "-s", s));
    assertEquals(0, dcreg("-f", "r.dcm", "-s", s));
    assertEquals("50", study(s, "MAINST"));
    sql("UPDATE Dcreport SET ISTATUS='FINAL', RBIRADS='2' WHERE STYIUID=?", s);
    assertTrue(RegisterDicomFile.updateStudyOnReportTable(s));
    assertEquals("100 2", study(s, "concat_ws(' ',MAINST,SBIRADS)"));
    sql("DELETE FROM Dcobject WHERE SOPIUID=?", s + ".1");
    assertTrue(RegisterDicomFile.updateStudyOnObjectTable(s));
    assertEquals("1 0 0 " + s + ".3", study(s, "concat_ws(' ',NUMOFOBJ,NUMOFIMG,NUMOFSER,MINSOPIUID)"));
    sql("DELETE FROM Dcobject WHERE STYIUID=?", s);
    assertTrue(RegisterDicomFile.updateStudyOnObjectTable(s));
    assertEquals("0 ZZZZZZZ", study(s, "concat_ws(' ',NUMOFOBJ,MINSOPIUID)"));
  }

  @Test
  public void parsesExplicitAndImplicitVRLittleEndian() throws Exception {
    for (boolean explicit : new boolean[] { true, false }) {
      String s = clean("1.2.999.4");
      File f = image(explicit, s, "a.dcm", s + ".1", "CT ");
      object(explicit, s, s + ".2", SR).addSequence(0x4008, 0x0050, interpretation(explicit, "9.1", "A^B", "FINAL"),
        interpretation(explicit, "9.2", "C^D", "DICTATED")).write(file(s, "r.dcm"));
      File out = new File(IMEnv.getEnv("TMP"), "parsertest");
      out.mkdirs();
      DicomParser dp = new DicomParser(f.getPath());
      assertTrue(dp.parse(out.getPath()));
      assertEquals("CT", dp.getDataset().getElementValue(0x0008, 0x0060));
      assertEquals("2", dp.getDataset().getElementValue(0x0028, 0x0011));
      assertEquals(s + ".1", dp.getDataset().getElementValue(0x0008, 0x0018));
      assertNull(dp.getDataset().getElementValue(0x0008, 0x0050));
      assertEquals(8, new File(out, "pixeldata.raw").length());
      Helper.removeDirectoryRecursively(out.getPath());
      dp = new DicomParser(file(s, "r.dcm").getPath());
      assertTrue(dp.parse());
      List<DicomParser.Dataset> items = dp.getDataset().getItems(0x4008, 0x0050);
      assertEquals("9.2 C^D", items.get(1).getElementValue(0x0008, 0x1155) + " " + items.get(1).getElementValue(0x4008, 0x010C));
      ReportDicomFile rdf = (ReportDicomFile) DicomFile.createDicomFile(dp);
      assertEquals(2, rdf.getNumberOfInterpretations());
      assertEquals(40, rdf.getReportStatus());
      rdf.setCurrentItem(2, 1);
      assertEquals("9.2 2 REPORT " + s + ".2", rdf.getValueForDbName("SOPIUID") + " " + rdf.getValueForDbName("INTID")
        + " " + rdf.getValueForDbName("ITYPE") + " " + rdf.getValueForDbName("RESIUID"));
    }
    Helper.writeTextFile(IMEnv.getEnv("TMP") + "/plain.txt", "not DICOM");
    assertFalse(new DicomParser(IMEnv.getEnv("TMP") + "/plain.txt").parse());
  }

  @Test
  public void convertsReportStatuses() {
    assertEquals(80, ReportDicomFile.convertStatusId("APPROVED"));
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
    object(true, o, o + ".1", "1.2.840.10008.5.1.4.1.1.7").add(0x0008, 0x0050, "SH", "ACC5")
      .add(0xF215, 0xBA02, "IS", "-50").write(file(o, "o.dcm"));
    assertEquals(0, dcreg("-f", "o.dcm", "-s", o));
    assertEquals("-50 Doe^John", study(o, "concat_ws(' ',MAINST,PNAME)"));
    sql("UPDATE Dcstudy SET PNAME='Order^Name' WHERE STYIUID=?", o);
    object(true, s, s + ".1", "1.2.840.10008.5.1.4.1.1.2").add(0x0008, 0x0050, "SH", "ACC5").write(file(s, "a.dcm"));
    assertEquals(0, dcreg("-f", "a.dcm", "-s", s));
    assertEquals("Order^Name", study(s, "PNAME"));
    image(true, o, "a.dcm", o + ".2", "CT");
    assertEquals(0, dcreg("-f", "a.dcm", "-s", o));
    assertTrue(log("stubs.log").contains("-t \"(0020,000d)\" -r UI -v \"" + o + "\""));
    StoreState ss = new StoreState(o);
    ss.load();
    assertEquals("no", ss.getAttribute("dontedit"));
  }

  @Test
  public void errorCodesAndTheQueuedTask() throws Exception {
    Syslog log = new Syslog("dcregtest", 0, "dcregtest");
    assertEquals(7, new RegisterException(7, log, "bad thing").getErrorCode());
    assertEquals(0, new RegisterException(0, log, "skipped").getErrorCode());
    assertTrue(log("dcregtest.log").contains("<err> bad thing"));
    assertTrue(log("dcregtest.log").contains("<info> skipped"));
    assertEquals(2, dcreg("-s", "1.2.999.7"));
    assertEquals(-1, dcreg("-f", "x.dcm", "-s", clean("1.2.999.7")));
    RegisterDicomFile.startDcreg("1.2.999.7", "x.dcm", "ann", true, null, false);
    File[] tasks = new File(IMEnv.getEnv("TMP")).listFiles((d, n) -> n.startsWith("taskd.cpu."));
    String task = Helper.readTextFile(tasks[tasks.length - 1].getPath());
    for (File t : tasks) t.delete();
    assertTrue(task.contains("kind=class\n"));
    assertTrue(task.contains("command=cases.Dcreg -f \"x.dcm\" -s \"1.2.999.7\" -r -u \"ann\"\n"));
  }
}
