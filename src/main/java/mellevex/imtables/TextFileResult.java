package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.Lock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * A result read from the text file $TMP/txt.&lt;resultID&gt;.content that the subclass writes
 * in createTextFile(): one row a line, the URL-encoded values separated by a space, in the order
 * of the fields set in m_metaData ("\t.\t" stands for an empty value). The rows are filtered,
 * sorted and paged by the table parameters.
 */
public abstract class TextFileResult extends Result {

  /** Fields and default sorts of the text file. */
  public static class MetaData {
    String[] m_fields = new String[0];
    String[] m_sorts;

    public void setFields(String[] fields) {
      m_fields = fields;
    }

    public void setSorts(String[] sorts) {
      m_sorts = sorts;
    }
  }

  /**
   * A new ID per result, so each result writes and reads its own file.
   */
  protected String m_resultID = Lock.generateID();
  protected MetaData m_metaData = new MetaData();
  /** All rows that pass the filters, sorted. */
  List<String[]> m_rows;
  /** Index of the current row; first and end (exclusive) row of the page. */
  int m_current;
  int m_first;
  int m_end;

  public TextFileResult(TableDescriptor descriptor) {
    super(descriptor);
  }

  /** Writes the text file and sets m_metaData; false on failure. */
  protected abstract boolean createTextFile();

  /** Called by the subclass once its fields are set: writes and reads the text file. */
  protected void objectInit() {
    if (createTextFile())
      generateResult();
    // Set even when the file could not be written; the result then has no rows.
    m_hasResult = true;
  }

  /** Reads the rows once, then sets the bounds of the current page. */
  protected boolean generateResult() {
    // The file is read only once; later pages reuse m_rows.
    if (m_rows == null && !readTextFile())
      return false;
    int page = m_tableParams.getPage();
    int pageSize = m_tableParams.getPageSize();
    // Pages count from 1: page 3 with 20 rows a page gives rows 40 to 59. A page or page size of 0
    // or less shows every row.
    m_first = page <= 0 || pageSize <= 0 ? 0 : (page - 1) * pageSize;
    m_end = page <= 0 || pageSize <= 0 ? m_rows.size() : Math.min(m_rows.size(), page * pageSize);
    return reset();
  }

  /** Reads the text file (then deleted), filters and sorts the rows. */
  private boolean readTextFile() {
    String fileName = IMEnv.getEnv("TMP") + "/txt." + m_resultID + ".content";
    String text = Helper.readTextFile(fileName);
    if (text == null)
      return false;
    m_rows = new ArrayList<String[]>();
    Helper.writeTextFile(fileName, null);
    List<String> fields = Arrays.asList(m_metaData.m_fields);
    for (String line : text.split("\n")) {
      if (line.length() == 0)
        continue;
      String[] row = new String[fields.size()];
      // Values are URL-encoded, so the only spaces are separators; the "\t.\t" marker keeps an
      // empty value from losing its column. Missing trailing tokens leave nulls.
      String[] tokens = line.split(" ");
      for (int i = 0; i < row.length && i < tokens.length; i++) {
        String value = Helper.URLDecode(tokens[i]);
        row[i] = "\t.\t".equals(value) ? "" : value;
      }
      if (isMatching(row, fields))
        m_rows.add(row);
    }
    String[] sort = m_tableParams.getSort();
    if (sort == null || sort.length == 0)
      sort = m_metaData.m_sorts;
    // Sorted from the last sort to the first: List.sort is stable, so the first sort ends up with
    // the highest precedence.
    for (int s = sort == null ? -1 : sort.length - 1; s >= 0; s--) {
      final int col = fields.indexOf(sort[s].substring(2));
      final int dir = sort[s].startsWith("d_") ? -1 : 1;
      if (col >= 0)
        m_rows.sort((a, b) -> dir * String.valueOf(a[col]).compareToIgnoreCase(String.valueOf(b[col])));
    }
    return true;
  }

  /** True when the row passes every filter of the table parameters on its fields. */
  private boolean isMatching(String[] row, List<String> fields) {
    Properties filters = m_tableParams.getFilters();
    IMBaseFieldManager fm = (IMBaseFieldManager)m_fieldManager;
    for (Enumeration<?> e = filters.propertyNames(); e.hasMoreElements();) {
      String fid = (String)e.nextElement();
      int col = fields.indexOf(fid);
      // Filters on fields not in the file are ignored, and matching is never strict.
      if (col >= 0 && !IMType.getTypeFor(fid, fm.getVR(fid)).isMatching(filters.getProperty(fid), row[col], false))
        return false;
    }
    return true;
  }

  protected boolean nextRow() {
    // m_current starts one before the page, so the first call lands on m_first; m_end stops at the
    // end of the page.
    if (m_rows == null || m_current + 1 >= m_end)
      return false;
    m_current++;
    return true;
  }

  protected String getFieldValue(String fid, String alt) {
    int col = Arrays.asList(m_metaData.m_fields).indexOf(fid);
    if (m_rows == null || col < 0 || m_current < 0 || m_current >= m_rows.size())
      return alt;
    String value = m_rows.get(m_current)[col];
    return value == null ? alt : value;
  }

  protected String[] getFieldValues(String fid) {
    String value = getFieldValue(fid, null);
    return value == null ? null : new String[] { value };
  }

  public int countAll() {
    // All filtered rows, not only those of the page.
    return m_rows == null ? 0 : m_rows.size();
  }

  /** Goes back before the first row of the page. */
  public boolean reset() {
    if (m_rows == null)
      return false;
    m_current = m_first - 1;
    m_rowNum = -1;
    return true;
  }
}
