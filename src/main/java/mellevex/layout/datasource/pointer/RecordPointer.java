/*
 * Names one record as its source plus its record ID, and equals and hashCode combine both, so
 * pointers can serve as map keys.
 */
package mellevex.layout.datasource.pointer;

/**
 * One record of a source, by its ID.
 */
public class RecordPointer {

  public final SourcePointer m_source;
  public final String m_sRecordID;

  public RecordPointer(SourcePointer source, String recordID) {
    m_source = source;
    m_sRecordID = recordID;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof RecordPointer)) return false;
    RecordPointer rp = (RecordPointer) o;
    // Both fields must be non-null here and in hashCode, or the calls throw NullPointerException.
    return m_source.equals(rp.m_source) && m_sRecordID.equals(rp.m_sRecordID);
  }

  @Override
  public int hashCode() {
    return m_source.hashCode() * 31 + m_sRecordID.hashCode();
  }

  @Override
  public String toString() {
    return "RecordPointer(" + m_source + ", " + m_sRecordID + ")";
  }
}
