package mellevex.layout.macro.input;

import mellevex.imsession.IMEnv;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A field whose value is generated, not typed: a record without one gets the next number, one
 * more than the highest number in the field's column, which the form posts in a hidden input.
 * The value is shown as text in every mode.
 */
public class GeneratedDBInputMacro extends GenericDBInputMacro {

  public GeneratedDBInputMacro(LayoutPart parent) {
    super(parent);
    // Set before checkProperties runs, so the base class finds m_dbName, the column getNextValue
    // queries.
    m_queriesColumn = true;
  }

  @Override
  protected String getInput(String name, String val, LayoutDataSource lds) {
    // A record that already has a value keeps it and posts no hidden input.
    if (val != null && val.length() > 0) return getText(val, lds);
    String next = getNextValue();
    // next holds digits only, so it is written without encoding.
    return getText(next, lds) + "<INPUT type=hidden name=\"" + Helper.htmlEncode(name) + "\" value=\"" + next + "\">";
  }

  /** One more than the highest number of the column (1 for none). */
  protected String getNextValue() {
    try {
      // CAST AS UNSIGNED makes MAX numeric: values 9 and 10 give 10, where a text MAX would give
      // 9.
      PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT MAX(CAST(" + m_dbName + " AS UNSIGNED)) FROM "
        + m_field.m_source.m_stable);
      ResultSet rs = ps.executeQuery();
      // MAX over no rows is SQL NULL, which getLong reads as 0, so the first value is 1.
      long max = rs.next() ? rs.getLong(1) : 0;
      ps.close();
      return String.valueOf(max + 1);
    } catch (SQLException e) {
      throw new RuntimeException(Helper.throwable2String(e));
    }
  }
}
