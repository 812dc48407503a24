package mellevex.layout.macro.input;

import mellevex.imsession.IMEnv;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.types.flag.IMTypeur;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A select of the radiologists, the users with the report right: the field takes the user's
 * name (USERNAME of ACCESSTBL).
 */
public class RadiologistInputMacro extends GenericDBInputMacro {

  public RadiologistInputMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  protected String getInput(String name, String val, LayoutDataSource lds) {
    // Values and labels are the same names, so the select both shows and stores the user name.
    String[] names = getRadiologists().toArray(new String[0]);
    return SelectInputMacro.select(name, val, names, names);
  }

  /** The names of the users with the report right, sorted. */
  protected static List<String> getRadiologists() {
    List<String> names = new ArrayList<String>();
    try {
      // BINARY makes LIKE case-sensitive, so only the report right letter matches, not that letter
      // in the other case.
      PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT DISTINCT USERNAME FROM "
        + IMEnv.getEnv("ACCESSTBL") + " WHERE BINARY RIGHTS LIKE ? ORDER BY USERNAME");
      ps.setString(1, "%" + IMTypeur.REPORT_RIGHT + "%");
      ResultSet rs = ps.executeQuery();
      while (rs.next()) names.add(rs.getString(1));
      ps.close();
    } catch (SQLException e) {
      // On a database error, the names found so far are returned, possibly none, so the select
      // still draws.
      Helper.ERRORLOG("RadiologistInputMacro", Helper.throwable2String(e));
    }
    return names;
  }
}
