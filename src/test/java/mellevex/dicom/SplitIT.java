/*
 * Drives the split wizard over HTTP as admin on a study of a CT image, an MR image and a report.
 * It saves overlapping rows, clears them, saves a valid split, then confirms, refreshes and
 * splits. It then waits on the study's lock file and checks the new studies in Dcstudy, that the
 * old study and its folder are gone, and the message a hand-written lock gives.
 */
package mellevex.dicom;

import static mellevex.dicom.RegisterDicomFileTest.*;
import static org.junit.Assert.*;
import static mellevex.imsession.SampleSite.login;
import static mellevex.imsession.SampleSite.page;
import static mellevex.imsession.SampleSite.sql;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.io.File;

import org.junit.Test;

/**
 * The split wizard (/cases/split.jsp) on a registered study of two series and a report, through
 * to the new studies that splitstudy.sh makes.
 */
public class SplitIT {

  @Test
  public void splitsAStudyIntoTwoNewStudies() throws Exception {
    String s = "1.2.999.31", uid;
    while ((uid = sql("SELECT STYIUID FROM Dcstudy WHERE PID=?", "P" + s)) != null) clean(uid); // earlier runs' new studies
    clean(s);
    image(false, s, "a.dcm", s + ".1", "CT");
    image(false, s, "b.dcm", s + ".2", "MR");
    report(false, s, s + ".3", s + ".3.1", "Smith^Ann", "FINAL", "");
    for (String f : new String[] { "a.dcm", "b.dcm", "r.dcm" }) assertEquals(0, dcreg("-f", f, "-s", s));
    String cookie = login("admin", "admin"), url = "/cases/split.jsp", study = "cStudy=" + s + "&cBack=/cases/index.jsp";
    // The second "?" lands inside cBack, so the back link becomes /cases/index.jsp?cSort="PNAME",
    // which the next check finds HTML-escaped.
    String p = page(url + "?" + study + "?cSort=%22PNAME%22", null, cookie);
    assertTrue(p.contains("Series 1 (" + s + ".1.s)") && p.contains("Series 2 (" + s + ".2.s)") && p.contains("Report 1;"));
    assertTrue(p.contains("<a href=\"/cases/index.jsp?cSort=&quot;PNAME&quot;\">"));
    String rows = "&S1=" + s + ".1.s&S2=" + s + ".2.s&splitMode0=Series&from0=1&to0=1&accno0=ACC1&reports0=true"
      + "&splitMode1=Series&from1=2&to1=2&accno1=";
    // Row 2 spans series 1 to 2 and so overlaps rows 0 and 1, which gives the warning; its
    // accession number A<b> is sent URL-encoded.
    p = page(url, study + "&cOp=Save" + rows + "ACC1&splitMode2=Series&from2=1&to2=2&accno2=A%3Cb%3E", cookie);
    assertTrue(p.contains("Some objects belong to more than one study") && p.contains("getButton(\"Split.d\""));
    assertTrue(p.contains("accno2\" value=\"A&lt;b&gt;\""));
    assertFalse(page(url, study + "&cOp=Clear", cookie).contains("accno0\" value=\"ACC1"));
    p = page(url, study + "&cOp=Save" + rows + "ACC2", cookie);
    assertTrue(p.contains("doSubmit(self.document.splitform,'Confirm')") && !p.contains("color=\"#ff0000\""));
    p = page(url, study + "&cOp=Confirm", cookie);
    // Row 1 sends no reports1, so it copies no reports.
    assertTrue(p.contains("Copy Series from 2 to 2 into study with Accession Number ACC2 Copy Reports: false"));
    assertTrue(page(url, study + "&cOp=Refresh", cookie).contains("accno1\" value=\"ACC2"));
    assertTrue(page(url, study + "&cOp=Split", cookie).contains("is being split"));
    File lock = new File(IMEnv.getEnv("VAR") + "/studylocks/" + s + ".lock");
    // The split runs in the background; this waits up to 120 seconds for its lock file to go.
    for (int i = 0; i < 120 && lock.exists(); i++) Thread.sleep(1000);
    assertNull(study(s, "STYIUID"));
    // ACC1 gets the CT image plus the report, hence two objects but one image.
    assertEquals("ACC1 2 1 CT,ACC2 1 1 MR", sql("SELECT group_concat(concat_ws(' ',ACCNO,NUMOFOBJ,NUMOFIMG,MODALITY)"
      + " ORDER BY ACCNO) FROM Dcstudy WHERE PID=?", "P" + s));
    assertFalse(new File(file(s, "a.dcm").getParent()).exists());
    Helper.writeTextFile(lock.getPath(), "ann");
    try {
      assertTrue(page(url + "?" + study, null, cookie).contains("The study is locked by ann."));
    } finally {
      lock.delete();
    }
  }
}
