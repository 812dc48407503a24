package mellevex.layout.datasource.pointer;

/**
 * A field of one row: the row ID is null for a row not stored yet. Its form input name carries
 * table, field and row: "_FFP_" and the three parts, maxRadEncode'd, separated by '#'.
 */
public class FieldInstancePointer extends FieldPointer {

  public final String m_sRowID;

  public FieldInstancePointer(FieldPointer field, String rowID) {
    super(field);
    m_sRowID = rowID;
  }

  public String composeFormInputName() {
    return FORMFIELDPREFIX + maxRadEncode(m_source.m_stable) + "#" + maxRadEncode(m_sfieldID) + "#"
      + maxRadEncode(m_sRowID);
  }

  /** The field instance of a form input name, null when the name is none. */
  public static FieldInstancePointer decomposeFormInputName(String name) {
    if (name == null || !name.startsWith(FORMFIELDPREFIX)) return null;
    // The limit -1 keeps trailing empty parts, so an empty row part still gives three parts.
    String[] p = name.substring(FORMFIELDPREFIX.length()).split("#", -1);
    if (p.length != 3) return null;
    String table = maxRadDecode(p[0]);
    String colid = maxRadDecode(p[1]);
    String row = maxRadDecode(p[2]);
    // Table and field must be non-empty; an empty row part stands for a row not stored yet.
    if (table == null || colid == null || row == null || table.length() == 0 || colid.length() == 0) return null;
    return new FieldInstancePointer(new FieldPointer(table, colid), row.length() == 0 ? null : row);
  }

  @Override
  public boolean equals(Object o) {
    return super.equals(o) && o instanceof FieldInstancePointer && egaal(m_sRowID, ((FieldInstancePointer) o).m_sRowID);
  }

  @Override
  public int hashCode() {
    // Includes the row ID, matching equals.
    return super.hashCode() * 31 + (m_sRowID == null ? 0 : m_sRowID.hashCode());
  }

  @Override
  public String toString() {
    return "FieldInstancePointer(" + m_source + ", " + m_sfieldID + ", " + m_sRowID + ")";
  }
}
