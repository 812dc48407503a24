/*
 * Drives the schOrder layout's DBValidator against the sample site database and checks the errors,
 * warnings, mandatory states and form values it produces. records() removes and reinserts the
 * V-prefixed scheduler rows once for the class, and every test reads them. page() builds a
 * validator the way the layout page does: layout, validator, then a data source on one order, then
 * the form and the operation, and for Save the mandatory check followed by validate(). The one
 * test that adds an attachment row deletes it again straight after its page call, so the other
 * tests see the rows as records() left them.
 */
package mellevex.layout.validator;

import static mellevex.imsession.SampleSite.sql;
import static mellevex.layout.macro.input.InputMacrosTest.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import mellevex.layout.LayoutRoot;
import mellevex.layout.cache.LayoutCache;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.scheduler.SchedulerInterface;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The order validator of the sample site (Community_schOrderValidator, DBValidator) on the layout
 * schOrder, run as the layout page runs it, on the scheduler records made here (IDs V...).
 */
public class ValidatorTest {

  /**
   * Patients VPAT1 (female, 1980, insured by VINS1 needing pre-certification and VINS2) and VPAT2
   * (male, 2015); the unilateral MR VPMR and the CT VPCT (not paid within 30 days of a VPMR) on
   * device VDEV; orders VORD1 (VPAT2, CT, scheduled, nothing to object), VORD2 (VPAT1, MR,
   * unscheduled, insurers VOI2 (VINS1) and VOI3 (VINS2) without pre-certification No., no
   * referrer), VORD3 (VPAT2, CT a day after VORD1), VORD4 (a block of VDEV two days after VORD1),
   * VORD5 (VPAT2, MR in 2029).
   */
  @BeforeClass
  public static void records() throws Exception {
    // Rows that refer to an order go before the orders, and the orders before the patients,
    // procedures and devices they name. The LIKE 'V%' patterns touch only this class's records, so
    // the class can rerun on a database left over from an earlier run.
    for (String t : new String[] {"SchedulerOrderInsurer", "SchedulerOrderReferrer", "SchedulerAttachment", "SchedulerOrder"})
      sql("DELETE FROM " + t + " WHERE SZID LIKE 'V%'");
    sql("DELETE FROM SchedulerPatientInsurer WHERE SZPI LIKE 'VPAT%'");
    sql("DELETE FROM SchedulerPatient WHERE SZPI LIKE 'VPAT%'");
    sql("DELETE FROM SchedulerInsurer WHERE SIID LIKE 'VINS%'");
    sql("DELETE FROM SchedulerProcedureInterRelation WHERE SHID LIKE 'VP%'");
    sql("DELETE FROM SchedulerProcedure WHERE SHID LIKE 'VP%'");
    sql("DELETE FROM SchedulerDeviceProcedure WHERE SEID LIKE 'VDP%'");
    sql("DELETE FROM SchedulerDevice WHERE SEDI='VDEV'");
    // VPAT1's three 'yes' flags are what a Refresh of 0ZPI copies into 0ZPA, 0ZDI and 0ZKP. VPAT2
    // has them empty, and is male and born 2015, which is what the pregnancy and menstrual-period
    // warnings react to.
    sql("INSERT INTO SchedulerPatient (SZPI, SPNM, SBDT, SSEX, SPAC, SDIA, SPKP) VALUES "
        + "('VPAT1','Vee^Anna','19800101','F','yes','yes','yes'), ('VPAT2','Vee^Bob','20150101','M','','','')");
    // VINS1's 'yes' in the third column produces the Acme Health pre-certification warning for
    // VORD2. VINS2's 'no' produces nothing.
    sql("INSERT INTO SchedulerInsurer VALUES ('VINS1','Acme Health','yes'), ('VINS2','Basic Care','no')");
    // VPI1's policy POL-1 and group GR-1 are what the form copies into 0QPO and 0QGR when an order
    // insurer's 0QPI is set to VINS1.
    sql("INSERT INTO SchedulerPatientInsurer (SBRI, SZPI, SIID, SBPO, SBGR) VALUES ('VPI1','VPAT1','VINS1','POL-1','GR-1'), ('VPI2','VPAT1','VINS2','POL-2','')");
    // The fifth column is the price. 300 is the 0ZAM that VORD2's MR gets on Refresh. Unilateral
    // and Bilateral drive the laterality checks, and MR and CT drive the pacemaker and diabetes
    // warnings.
    sql("INSERT INTO SchedulerProcedure VALUES ('VPMR','MR knee','','Unilateral',300,'MR'), ('VPCT','CT head','','Bilateral',200,'CT')");
    // A CT within 30 days of an MR for the same patient draws the not-paid warning. For example,
    // VORD1 moved to 20290120 lies 19 days after VORD5's MR on 20290101.
    sql("INSERT INTO SchedulerProcedureInterRelation VALUES ('VR1','VPCT','NotPaidInCaseOf',30,'VPMR')");
    sql("INSERT INTO SchedulerDevice VALUES ('VDEV','Scanner V')");
    sql("INSERT INTO SchedulerDeviceProcedure (SEID, SEDI, SENM, SHID) VALUES ('VDPMR','VDEV','MR knee','VPMR'), ('VDPCT','VDEV','CT head','VPCT')");
    // SZSS and SZSE are yyyyMMdd_HHmmss strings. VORD1 and VORD3 share a patient and a device, and
    // VORD4's 'yes' in SZBL makes it a device block, from 08:00 to 12:00 on 20300103.
    sql("INSERT INTO SchedulerOrder (SZID, SZPI, SZRI, SZAN, SZST, SZSS, SZSE, SZEI, SZBL) VALUES "
        + "('VORD1','VPAT2','REF1','V1001',-40,'20300101_100000','20300101_103000','VDPCT','no'),"
        + "('VORD2','VPAT1','REF1','V2001',-80,'','','VDPMR','no'),"
        + "('VORD3','VPAT2','REF1','V3001',-40,'20300102_100000','20300102_110000','VDPCT','no'),"
        + "('VORD4','','','',-40,'20300103_080000','20300103_120000','VDPCT','yes'),"
        + "('VORD5','VPAT2','REF1','V5001',-40,'20290101_100000','20290101_110000','VDPMR','no')");
    // VORD2 has two insurer rows with 120 and 400. Its referrer is left out on purpose, so its
    // save warns about the missing referring physician.
    sql("INSERT INTO SchedulerOrderInsurer (SQID, SZID, SQPI, SQPE) VALUES ('VOI1','VORD1','VINS2',50), ('VOI2','VORD2','VINS1',120), ('VOI3','VORD2','VINS2',400)");
    sql("INSERT INTO SchedulerOrderReferrer VALUES ('VOR1','VORD1','REF1')");
  }

  /** A form input: a field of the order, or "table:row:COLID". */
  static FieldInstancePointer input(String order, String name) {
    // A plain name is a column of the order row itself. "table:row:COLID" splits into three parts.
    // An empty middle part, as in "SchedulerOrderInsurer::0QPI", gives a null row, which the
    // iterator then shows as an extra record.
    String[] p = name.split(":");
    return p.length == 1 ? new FieldInstancePointer(new FieldPointer("SchedulerOrder", name), order)
      : new FieldInstancePointer(new FieldPointer(p[0], p[2]), p[1].length() == 0 ? null : p[1]);
  }

  /**
   * The validator as the layout page runs it on the order, with the user's rights: the form
   * (inputs: name, value, ...) after the operation op ("Refresh" of the input refreshing, or
   * "Save": validated).
   */
  static DBValidator page(String order, String rights, String op, String refreshing, String... inputs) throws Exception {
    LayoutRoot root = LayoutCache.getLayout("schOrder");
    DBValidator v = (DBValidator) root.createValidator();
    root.setValidator(v);
    // The rights letters ("o", "s", "sb", "As") decide which scheduling changes are allowed. An
    // order ID that is not in the table, such as VNEW1, gives a new, empty order.
    DBLayoutDataSource lds = DBLayoutFactory.getDefaultDBLDS(session(rights), "schOrder");
    lds.setRowID(order);
    v.setDataSource(lds);
    Map<FieldInstancePointer, String> form = new LinkedHashMap<FieldInstancePointer, String>();
    // Inputs come as name, value pairs, so an odd count throws. Order-field keys take their row
    // from the data source's ID field value.
    for (int i = 0; i < inputs.length; i += 2) form.put(input(lds.getIDFieldVal(), inputs[i]), inputs[i + 1]);
    // "Refresh" is passed on as the validator's "fieldChange" operation. A null op passes through
    // as null and still fills in derived form values. The refreshing input is given as its form
    // input name.
    v.setForm(order, form, "Refresh".equals(op) ? "fieldChange" : op,
              refreshing == null ? null : input(order, refreshing).composeFormInputName());
    // Only Save runs checkMandatory and then validate. Because the mandatory check runs first, "X
    // is mandatory." comes before the other errors in the list.
    if ("Save".equals(op)) {
      root.checkMandatory(v);
      v.validate();
    }
    return v;
  }

  /**
   * Returns Validator.ERROR while the order column is required and empty, and null when it is not
   * required.
   */
  static String mand(DBValidator v, String colid) {
    return v.getMandStatus(new FieldPointer("SchedulerOrder", colid));
  }

  @Test
  public void cleanOrderHasNothingToObject() throws Exception {
    DBValidator v = page("VORD1", "o", "Save", null);
    assertEquals(Arrays.asList(), v.getErrors());
    assertEquals(Arrays.asList(), v.getWarnings());
    assertEquals("yes", v.getValue("0ZMN"));
  }

  @Test
  public void fieldChangeFillsInTheForm() throws Exception {
    DBValidator v = page("VORD2", "o", null, null);
    // VORD2 has no patient and is an MR without laterality, so both fields are required.
    assertEquals(Validator.ERROR, mand(v, "0ZPI"));
    assertEquals(Validator.ERROR, mand(v, "0ZLA"));
    assertEquals("no", v.getValue("0ZMN"));
    // A block on a CT device needs no patient, and a CT, being bilateral, needs no laterality.
    assertNull(mand(page("VORD2", "o", null, null, "0ZBL", "yes", "0ZEI", "VDPCT"), "0ZPI"));
    assertNull(mand(page("VORD2", "o", null, null, "0ZEI", "VDPCT"), "0ZLA"));
    v = page("VORD2", "o", "Refresh", "0ZRI", "0ZRI", "REF2");
    assertEquals("300", v.getValue("0ZAM"));
    // Both balances match 0ZAM minus the insurer amounts, floored at zero: 300-120-400 gives 0,
    // and 600-100-400 gives 100.
    assertEquals("0", v.getValue("0ZBA"));
    String row = "VOI2";
    v = page("VORD2", "o", "Refresh", "SchedulerOrderInsurer:" + row + ":0QPE", "0ZAM", "600", "SchedulerOrderInsurer:" + row + ":0QPE", "100");
    assertEquals("100", v.getValue("0ZBA"));
    v = page("VORD2", "o", "Refresh", "SchedulerOrderInsurer:" + row + ":0QPI", "SchedulerOrderInsurer:" + row + ":0QPI", "VINS1");
    // Choosing VINS1 for VOI2 copies VPI1's policy and group into that row only. VOI3 gets no
    // 0QPO.
    assertEquals("POL-1", v.m_form.get(input(null, "SchedulerOrderInsurer:" + row + ":0QPO")));
    assertEquals("GR-1", v.m_form.get(input(null, "SchedulerOrderInsurer:" + row + ":0QGR")));
    assertNull(v.m_form.get(input(null, "SchedulerOrderInsurer:" + "VOI3" + ":0QPO")));
    v = page("VORD1", "o", "Refresh", "0ZPI", "0ZPI", "VPAT1");
    assertEquals(Arrays.asList("yes", "yes", "yes", "no"), Arrays.asList(v.getValue("0ZPA"), v.getValue("0ZDI"), v.getValue("0ZKP"), v.getValue("0ZMN")));
  }

  @Test
  public void saveChecksReferrersAndInsurers() throws Exception {
    // VORD2 has no referrer row and no pre-certification number for VINS1, so it gets two warnings
    // but no errors.
    DBValidator v = page("VORD2", "o", "Save", null, "0ZLA", "Left");
    assertEquals(Arrays.asList("An order should have at least one referring physician defined.",
                               "Insurance Company Acme Health requires a pre-certification number."), v.getWarnings());
    assertEquals(Arrays.asList(), v.getErrors());
    // VNEW1 is a new order with no insurer rows.
    v = page("VNEW1", "o", "Save", null, "0ZPI", "VPAT2", "0ZRI", "REF1");
    assertTrue(v.getErrors().contains("An order should have at least one insurance provider defined."));
    v = page("VNEW1", "o", "Save", null);
    assertTrue(v.getErrors().containsAll(Arrays.asList("Patient ID is mandatory.", "Referrer ID is mandatory.")));
  }

  @Test
  public void saveWarnsOfContraindications() throws Exception {
    // VORD1's patient is a boy born 2015 and the order is a CT. The form adds pregnancy, a
    // menstrual date, iodine contrast, kidney problems and diabetes, which give five warnings in
    // this fixed order.
    DBValidator v = page("VORD1", "o", "Save", null, "0ZPR", "yes", "0ZLM", "20291201", "0ZA1", "Iodine", "0ZKP", "yes", "0ZDI", "yes");
    assertEquals(Arrays.asList("Patient is pregnant: a Waiver Form should be attached to the order.",
                               "Patient is not female and pregnancy is indicated.",
                               "Patient is not female and last menstrual period is indicated.",
                               "Contrast agent is used and patient has Kidney problems.",
                               "A CT procedure is scheduled, and patient is diabetic."), v.getWarnings());
    sql("INSERT INTO SchedulerAttachment VALUES ('VAT1','VORD1','Waiver Form','waiver.pdf')");
    // With the waiver attached, the waiver warning goes. Moving to the MR device with pacemaker
    // 'yes' brings the pacemaker warning, and Left meets the unilateral MR's laterality rule.
    v = page("VORD1", "o", "Save", null, "0ZPR", "yes", "0ZEI", "VDPMR", "0ZLA", "Left", "0ZPA", "yes");
    sql("DELETE FROM SchedulerAttachment WHERE SZID='VORD1'");
    assertEquals(Arrays.asList("Patient is not female and pregnancy is indicated.",
                               "An MR procedure is scheduled, and patient has a pacemaker."), v.getWarnings());
  }

  @Test
  public void saveChecksRelatedProceduresAndLaterality() throws Exception {
    // The message cites VORD5, the MR 19 days before. Left on the bilateral CT adds the laterality
    // warning.
    DBValidator v = page("VORD1", "As", "Save", null, "0ZSS", "20290120_100000", "0ZSE", "20290120_103000", "0ZLA", "Left");
    assertEquals(Arrays.asList("Order may not be paid if it's a result of the same existing condition. (Accession No.: V5001, "
                               + "Scheduled Start: 20290101_100000)", "Laterality is indicated for a non-unilateral procedure."),
                 v.getWarnings());
    // On the MR device with no laterality, the mandatory error and the laterality error both
    // appear.
    v = page("VORD1", "o", "Save", null, "0ZEI", "VDPMR");
    assertEquals(Arrays.asList("0ZLA is mandatory.", "Laterality is not indicated for an unilateral procedure."), v.getErrors());
  }

  @Test
  public void saveChecksStatusFieldsAndRights() throws Exception {
    // With rights "o", VORD2's female patient needs 0ZPR and 0ZLM, and the status change is
    // refused.
    DBValidator v = page("VORD2", "o", "Save", null, "0ZLA", "Left", "0ZST", "-30", "0ZSS", "20300105_100000");
    assertEquals(Arrays.asList("0ZPR is mandatory.", "0ZLM is mandatory.", "You have no right to schedule/reschedule an order."),
                 v.getErrors());
    assertTrue(page("VORD2", "s", "Save", null, "0ZLA", "Left", "0ZST", "-35", "0ZRF", "yes").getErrors().isEmpty());
    assertEquals(Arrays.asList("0ZRF is mandatory."), page("VORD2", "s", "Save", null, "0ZLA", "Left", "0ZST", "-35").getErrors());
    v = page("VORD1", "o", "Save", null, "0ZST", "-80");
    assertEquals(Arrays.asList("You have no right to unschedule an order."), v.getErrors());
    // A start in 2020 is refused, and the past-start warning is still given.
    v = page("VORD1", "s", "Save", null, "0ZST", "-40", "0ZSS", "20200101_100000", "0ZSE", "20200101_110000");
    assertEquals(Arrays.asList("You have no right to schedule an order for the past."), v.getErrors());
    assertTrue(v.getWarnings().contains("This Order is scheduled for the past and its Status is Scheduled."));
  }

  @Test
  public void saveFindsOverlappingOrders() throws Exception {
    // 10:30 to 11:30 overlaps VORD3 (10:00 to 11:00), which has the same patient and device, so it
    // draws one error and two warnings.
    DBValidator v = page("VORD1", "s", "Save", null, "0ZSS", "20300102_103000", "0ZSE", "20300102_113000");
    assertEquals(Arrays.asList("You have no right to double-book orders."), v.getErrors());
    assertEquals(Arrays.asList("This patient is scheduled to another exam at the same time.",
                               "There is another Order scheduled on the same device at the same time."), v.getWarnings());
    // 11:00 to 11:30 on 20300103 lies inside VORD4's block.
    v = page("VORD1", "sb", "Save", null, "0ZSS", "20300103_110000", "0ZSE", "20300103_113000");
    assertEquals(Arrays.asList("This device is Blocked at the time of this Order."), v.getWarnings());
    // Only the start changes, so the block now runs from 09:00 on 20300102 to 12:00 on 20300103
    // and covers VORD3.
    v = page("VORD4", "s", "Save", null, "0ZSS", "20300102_090000");
    assertEquals(Arrays.asList("There are some Orders at the time of this Block."), v.getWarnings());
    // Ending exactly at VORD3's 10:00 start is not an overlap, so touching intervals give no
    // warning.
    assertTrue(page("VORD1", "s", "Save", null, "0ZSS", "20300102_090000", "0ZSE", "20300102_100000").getWarnings().isEmpty());
  }

  @Test
  public void iteratorsAndSearches() throws Exception {
    // The null-row insurer input is iterated after VOI2 and VOI3, as the third record, at index 2.
    DBValidator v = page("VORD2", "o", null, null, "SchedulerOrderInsurer::0QPI", "VINS2");
    RecordIterator it = v.getIterator(v.m_schOrderInsurerTable);
    assertTrue(it.next() && it.next() && it.next() && !it.next());
    assertEquals("VINS2", it.m_validator.getValue("SchedulerOrderInsurer", it.m_rows.get(2), "0QPI"));
    it = v.getIterator(v.m_schPatientTable);
    assertTrue(it.next());
    // A nested iterator follows the current patient, VPAT1, to its two insurer rows.
    it = it.getIterator(v.m_schPatientInsurerTable);
    assertTrue(it.next() && it.next() && !it.next());
    // Without a Refresh there are no refreshing records.
    assertNull(v.getRefreshingRecords());
    v = page("VORD1", "o", "Refresh", "0ZPI", "0ZPI", "VPAT1");
    it = v.getRefreshingRecords();
    assertTrue(it.next());
    assertEquals("VPAT1", it.getValue("0ZPI"));
    // VORD1's device procedure VDPCT leads to VPCT, and from there to its relation with VPMR.
    it = v.getIterator(v.m_schProcedureTable);
    assertTrue(it.next());
    assertEquals("CT", it.getValue("0HTY"));
    it = it.getIterator(v.m_schProcedureInterRelationTable);
    assertTrue(it.next());
    assertEquals("VPMR", it.getValue("0RU1"));
    Properties f = new Properties();
    f.setProperty("0ZPI", "VPAT2");
    f.setProperty("0ZST", "-50;-40:");
    f.setProperty("0ZSS", "(20291231_000000-)()()");
    f.setProperty("0ZID", "!VORD3");
    // Of VPAT2's orders VORD1, VORD3 and VORD5, only V1001 matches: '!VORD3' drops VORD3, and the
    // 0ZSS value drops VORD5, which starts 20290101.
    it = v.getDBIterator(new String[] {"0ZAN"}, f);
    assertTrue(it.next());
    assertEquals("V1001", it.getValue("0ZAN"));
    assertFalse(it.next());
    f = new Properties();
    f.setProperty("0EDI", "VDEV");
    f.setProperty("0ZST", "-40");
    f.setProperty("0ZSS", "(-20300102_100000)()()");
    // Status -40 on VDEV, up to 20300102_100000, keeps VORD3, which starts exactly at the bound,
    // so the bound is inclusive. VORD4, which starts on 20300103, is left out. The TreeMap sorts
    // the keys so the string compares reliably.
    MTDBIterator mt = v.getMTDBIterator(new String[] {"0ZAN", "0EHI"}, f);
    Map<String, String> found = new TreeMap<String, String>();
    while (mt.next()) found.put(mt.getValue("0ZAN"), mt.getValue("0EHI"));
    assertEquals("{V1001=VPCT, V3001=VPCT, V5001=VPMR}", found.toString());
    // Adding 1 to 23:59:59 on 31 December rolls over to midnight of the next year. An empty value
    // stays empty.
    assertEquals("20300101_000000", SchedulerInterface.addToDateTime("20291231_235959", 1));
    assertEquals("", SchedulerInterface.addToDateTime("", 1));
  }
}
