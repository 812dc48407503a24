package mellevex.tables;

import java.util.Properties;

/**
 * What a table needs to know about its fields: header names and how values are shown.
 */
public abstract class FieldManager {

  /** The column header of field fid. */
  public abstract String getHeaderName(String fid);

  /** A value of field fid as plain text for scripts and tests. */
  public abstract String displayProcessable(String value, String fid);

  /** A value of field fid as plain text, e.g. for an export. */
  public abstract String displayText(String value, String fid, Result result, Properties opts);
}
