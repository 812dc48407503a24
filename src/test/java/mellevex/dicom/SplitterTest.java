/*
 * Saves a three-row split plan through Splitter, loads it into a second Splitter and runs the
 * split with splitstudy.sh made non-executable, so the script fails. It then checks the list files
 * written before the run, that the lock is gone, and that Clear deletes the saved plan.
 */
package mellevex.dicom;

import static mellevex.dicom.RegisterDicomFileTest.*;
import static mellevex.http.IMRequestTest.request;
import static org.junit.Assert.*;

import mellevex.exception.IMGeneralException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.jsputil.Splitter;
import mellevex.util.Helper;

import java.io.File;

import org.junit.Test;

/**
 * The list files of a split (mellevex.jsputil.Splitter): one per accession number, with the
 * objects of its series, images and non-image objects.
 */
public class SplitterTest {

  @Test
  public void writesAListFilePerAccessionNumberAndUnlocksWhenTheScriptFails() throws Exception {
    String s = clean("1.2.999.21");
    for (int i = 1; i <= 3; i++) image(false, s, i + ".dcm", s + "." + i, "CT");
    // x.dcm is written with object rather than image, and row 2 places it through its X1 entry.
    write(false, s, s, "x.dcm", object(s, s + ".4", "1.2.840.10008.5.1.4.1.1.7", ""));
    for (String f : new String[] { "1.dcm", "2.dcm", "3.dcm", "x.dcm" }) assertEquals(0, dcreg("-f", f, "-s", s));
    // Row 0 takes series 1 to 2 with reports into A1, row 1 the object 3.dcm into A2, and row 2
    // the extra x.dcm into A1 again.
    new Splitter(request("cStudy", s, "cOp", "Save", "splitMode0", "Series", "from0", "1", "to0", "2",
      "accno0", "A1", "reports0", "true", "S1", s + ".1.s", "S2", s + ".2.s", "splitMode1", "Object", "from1", "3",
      "to1", "3", "accno1", "A2", "O3", "3.dcm", "splitMode2", "Extras", "from2", "1", "to2", "1", "accno2", "A1",
      "X1", "x.dcm"), "t").save();
    Splitter sp = new Splitter(request("cStudy", s, "cOp", "Split"), "t");
    sp.load();
    IMSession is = new IMSession(null, null, null);
    is.regID = "admin";
    File script = new File(IMEnv.getEnv("CASES_HOME"), "splitstudy.sh");
    // Without execute permission the script cannot start, which doSplit reports as an
    // IMGeneralException; finally gives the flag back for later tests.
    script.setExecutable(false, false);
    try {
      sp.doSplit(is);
      fail();
    } catch (IMGeneralException e) {
      assertEquals("Split Study IO Exception", e.getTitle());
    } finally {
      script.setExecutable(true, false);
    }
    String list = Helper.readTextFile(IMEnv.getEnv("TMP") + "/" + s + "_list_0");
    assertTrue(list, list.startsWith("ACCNO=A1\nCOPY_REPORTS=true\n"));
    assertTrue(list.contains("\n1.dcm\n") && list.contains("\n2.dcm\n") && list.endsWith("\nx.dcm\n"));
    assertEquals("ACCNO=A2\nCOPY_REPORTS=false\n3.dcm\n", Helper.readTextFile(IMEnv.getEnv("TMP") + "/" + s + "_list_1"));
    // Rows 0 and 2 share A1, so only two list files exist, and x.dcm comes last in list 0.
    assertFalse(new File(IMEnv.getEnv("TMP") + "/" + s + "_list_2").exists());
    for (int i = 0; i < 2; i++) new File(IMEnv.getEnv("TMP") + "/" + s + "_list_" + i).delete();
    assertFalse(new File(IMEnv.getEnv("VAR") + "/studylocks/" + s + ".lock").exists());
    new Splitter(request("cStudy", s, "cOp", "Clear"), "t").save();
    assertFalse(new File(IMEnv.getEnv("TMP") + "/split." + s + "_0").exists());
  }
}
