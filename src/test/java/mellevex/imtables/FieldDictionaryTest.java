/*
 * Unit tests of the field dictionary read from the site schema. They cover how four-letter field
 * ids map to database columns, UI names and tables, how tables join, and a manager limited to two
 * tables. They also check how filter strings become SQL clauses, which type class is chosen for a
 * VR or a field id, and how those types display and match values. The static IMBaseFieldManager
 * calls and DEFAULTFIELDMANAGER answer from the same dictionary. The only file written is a
 * temporary list, which is deleted at the end of its test.
 */
package mellevex.imtables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashSet;

import mellevex.imsession.IMEnv;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.types.date.IMTypeTM;
import mellevex.types.number.IMTypeNumber;
import mellevex.types.string.IMTypePN;

import org.junit.Test;

/**
 * The field dictionary of site/schema.sql (local MariaDB) and the field types.
 */
public class FieldDictionaryTest {

  @Test
  public void dbNamesUiNamesAndTables() {
    assertEquals("PNAME", IMBaseFieldManager.staticGetDbName("PANM"));
    // DATE is stored in two columns, so its database name joins both with a comma.
    assertEquals("THEDATE,THETIME", IMFieldManager.staticGetDbName("DATE"));
    // Unknown ids give null rather than an exception, here and for UI names.
    assertNull(IMBaseFieldManager.staticGetDbName("XXXX"));
    assertEquals("Status", IMBaseFieldManager.staticGetUiName("STAT"));
    assertNull(IMBaseFieldManager.staticGetUiName("XXXX"));
    // SYUI appears in three tables.
    assertEquals(new HashSet<String>(Arrays.asList("Dcstudy", "Dcobject", "Dcreport")),
                 IMBaseFieldManager.staticGetTableNames("SYUI"));
    assertTrue(IMBaseFieldManager.staticGetTableNames("XXXX").isEmpty());
    // For SYUI and PANM together, only Dcstudy is returned.
    assertEquals(new HashSet<String>(Arrays.asList("Dcstudy")),
                 IMBaseFieldManager.staticGetTableNames(new HashSet<String>(Arrays.asList("SYUI", "PANM"))));
    assertTrue(IMBaseFieldManager.ALLTABLES.contains("SchedulerOrder"));
    assertTrue(IMBaseFieldManager.staticIsChar("PANM"));
    assertFalse(IMBaseFieldManager.staticIsChar("STAT"));
  }

  @Test
  public void tablesJoinOnTheirCommonColumns() {
    assertEquals("SYUI", IMBaseFieldManager.staticGetIDField("Dcstudy"));
    // getCommonFields returns pairs; element 1 of the first pair names the joining field SYUI.
    assertEquals("SYUI", IMBaseFieldManager.getCommonFields("Dcstudy", "Dcobject").get(0)[1]);
    // The answer depends on the order of the tables: true from Dcstudy to Dcobject, false the
    // other way.
    assertTrue(IMBaseFieldManager.isForkingConnection("Dcstudy", "Dcobject"));
    assertFalse(IMBaseFieldManager.isForkingConnection("Dcobject", "Dcstudy"));
    assertFalse(IMBaseFieldManager.isConnected("Dcstudy", "SchedulerOrder"));
    // UsersLists has no ID field, so the call must throw. If it returns, assertTrue(false) fails
    // the test.
    try {
      IMBaseFieldManager.staticGetIDField("UsersLists");
      assertTrue(false);
    } catch (RuntimeException e) {
      // a table without an ID field
    }
  }

  @Test
  public void managerOfSomeTables() {
    // This manager knows only Dcstudy and Dcobject, so RSUI is not among its fields.
    IMFieldManager fm = new IMSQLFieldManager("Dcfields", "Dctypes", new String[] {"Dcstudy", "Dcobject"});
    assertTrue(Arrays.asList(fm.getFields()).containsAll(Arrays.asList("PANM", "SOUI")));
    assertFalse(Arrays.asList(fm.getFields()).contains("RSUI"));
    assertTrue(fm.isInTable("SOUI", "Dcobject"));
    assertFalse(fm.isInTable("SOUI", "Dcstudy"));
    assertEquals("0010,0010", fm.getDicomTag("PANM"));
    assertEquals("Patient Name", fm.getHeaderName("PANM"));
    assertEquals("Dcstudy", fm.getTableName("SYUI"));
  }

  @Test
  public void filterStringsBecomeSqlClauses() throws Exception {
    IMFieldManager fm = IMBaseFieldManager.DEFAULTFIELDMANAGER;
    // A leading ~ gives a substring match, with % on both sides.
    assertEquals(" AND (PNAME LIKE '%Smi%')", fm.getFilterAndClause("~Smi", "PANM"));
    // A DATE filter is matched against date, '_' and time joined, so 2024* becomes a prefix match.
    assertEquals(" AND (CONCAT(THEDATE,'_',THETIME) LIKE '2024%')", fm.getFilterAndClause("2024*", "DATE"));
    // A lone * adds no clause at all.
    assertEquals("", fm.getFilterAndClause("*", "PANM"));
    // An unclosed quote yields AND 1=0, which matches nothing.
    assertEquals(" AND 1=0", fm.getFilterAndClause("\"open", "PANM"));
    String list = IMEnv.getEnv("TMP") + "/fielddictionary.rec";
    new File(list).getParentFile().mkdirs();
    FileWriter fw = new FileWriter(list);
    // A list file of name=value lines: the qf_ entries become clauses, and cSorts adds none.
    fw.write("qf_PAID=42\nqf_STAT=!0\ncSorts=a_DATE\n");
    fw.close();
    // The clauses follow file order; STAT maps to MAINST, and !0 becomes !=.
    assertEquals(" AND (PID='42') AND (MAINST!='0')", IMType.createFilterClause(list, fm));
    // Single filter properties are keyed by field id, without the qf_ prefix.
    assertEquals("!0", IMType.getSingleFilterProperties(list).getProperty("STAT"));
    new File(list).delete();
  }

  @Test
  public void typesByColidAndVr() {
    assertTrue(IMType.getTypeFor("PN") instanceof IMTypePN);
    assertTrue(IMType.getTypeFor("DA") instanceof IMTypeDA);
    assertTrue(IMType.getTypeFor("TM") instanceof IMTypeTM);
    assertTrue(IMType.getTypeFor("DT") instanceof IMTypeDA_TM);
    assertTrue(IMType.getTypeFor("US") instanceof IMTypeNumber);
    // An empty VR falls back to the base IMType itself, not a subclass; an unknown field id does
    // the same.
    assertEquals(IMType.class, IMType.getTypeFor("").getClass());
    assertTrue(IMType.getTypeForColid("DATE") instanceof IMTypeDA_TM);
    assertTrue(IMType.getTypeForColid("NIMG") instanceof IMTypeNumber);
    assertEquals(IMType.class, IMType.getTypeForColid("XXXX").getClass());
    // A THDA value of yyyymmdd displays with dashes. A DATE value of date_time displays as date,
    // then time with colons.
    assertEquals("2024-01-31", IMType.getTypeForColid("THDA").displayText("20240131"));
    assertEquals("2024-01-31 10:15:30", IMType.getTypeForColid("DATE").displayText("20240131_101530"));
    // A DS value drops its trailing zero: 1.220 becomes 1.22.
    assertEquals("1.22", IMType.getTypeFor("DS").canonize("1.220"));
  }

  @Test
  public void valuesMatchFiltersLikeTheDatabase() {
    IMType t = IMType.getTypeFor("LO");
    // The third argument decides this case: false accepts adm for Admin, true refuses it.
    assertTrue(t.isMatching("adm", "Admin", false));
    assertFalse(t.isMatching("adm", "Admin", true));
    // ; separates alternatives, and the value matches when any one of them does.
    assertTrue(t.isMatching("adm*;bob", "bob", true));
    // A leading ! negates the filter.
    assertFalse(t.isMatching("!bob", "bob", true));
    // ? stands for one character, so 4? matches 42.
    assertTrue(new IMFieldManager("Dcfields", "Dctypes", "Dcstudy").isMatching("PAID", "4?", "42", true));
  }
}
