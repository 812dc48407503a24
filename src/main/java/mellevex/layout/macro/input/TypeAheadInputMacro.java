/*
 * Builds a text input tied by its list attribute to a DATALIST of suggestions, which getInput
 * fills on each call with a query of the field's own column in its source table.
 */
package mellevex.layout.macro.input;

import mellevex.imsession.IMEnv;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A text box that suggests, as the user types, the values the field already has in its table.
 */
public class TypeAheadInputMacro extends GenericDBInputMacro {

  public TypeAheadInputMacro(LayoutPart parent) {
    super(parent);
    m_queriesColumn = true;
  }

  @Override
  protected String getInput(String name, String val, LayoutDataSource lds) {
    String n = Helper.htmlEncode(name);
    StringBuffer sb = new StringBuffer("<INPUT type=text name=\"" + n + "\" id=\"" + n + "\" list=\"" + n
      + "_list\" autocomplete=off value=\"" + Helper.htmlEncode(val) + "\"><DATALIST id=\"" + n + "_list\">");
    try {
      // Distinct values of the column, sorted; the parameter "" leaves out empty values, and in
      // SQL a NULL also fails the <> test.
      PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT DISTINCT " + m_dbName + " FROM "
        + m_field.m_source.m_stable + " WHERE " + m_dbName + "<>? ORDER BY " + m_dbName);
      ps.setString(1, "");
      ResultSet rs = ps.executeQuery();
      while (rs.next()) sb.append("<OPTION value=\"").append(Helper.htmlEncode(rs.getString(1))).append("\">");
      ps.close();
    } catch (SQLException e) {
      Helper.ERRORLOG("TypeAheadInputMacro", Helper.throwable2String(e));
    }
    return sb.append("</DATALIST>").toString();
  }
}
