package mellevex.imtables;

import java.util.Comparator;

/**
 * Orders rows given as arrays of values by sorts "a_FIELD" (ascending) or "d_FIELD" (descending):
 * fields of a numeric DB type compare as numbers, the others as text; a missing value comes first.
 */
public class IMArrayComparator implements Comparator<String[]> {

  int[] m_columns;
  boolean[] m_descending;
  boolean[] m_numeric;

  /**
   * @param sorts the sorts, in order of precedence (fields not among the columns are skipped)
   * @param columns the field of each array index
   */
  public IMArrayComparator(String[] sorts, IMFieldManager fm, String[] columns) {
    // Null sorts give a comparator that finds every pair equal.
    int n = sorts == null ? 0 : sorts.length;
    m_columns = new int[n];
    m_descending = new boolean[n];
    m_numeric = new boolean[n];
    for (int i = 0; i < n; i++) {
      String field = sorts[i].substring(2);
      // -1 when the sorted field is not a column; compare skips it.
      m_columns[i] = java.util.Arrays.asList(columns).indexOf(field);
      m_descending[i] = sorts[i].startsWith("d_");
      String type = fm.getIMDbType(field);
      // Unknown types are "" and compare as text. As numbers "9" comes before "10"; as text it
      // would not.
      m_numeric[i] = type.indexOf("INT") >= 0 || type.indexOf("DECIMAL") >= 0;
    }
  }

  public int compare(String[] r1, String[] r2) {
    for (int i = 0; i < m_columns.length; i++) {
      int c = m_columns[i];
      if (c < 0) continue;
      int res = compareValues(r1[c], r2[c], m_numeric[i]);
      if (res != 0) return m_descending[i] ? -res : res;
    }
    return 0;
  }

  static int compareValues(String v1, String v2, boolean numeric) {
    // Null sorts before any value; a descending sort puts it last.
    if (v1 == null || v2 == null) return v1 == null ? (v2 == null ? 0 : -1) : 1;
    if (numeric) {
      try {
        return Double.compare(Double.parseDouble(v1.trim()), Double.parseDouble(v2.trim()));
      } catch (NumberFormatException e) {
        // not a number: compared as text
      }
    }
    return v1.compareTo(v2);
  }
}
