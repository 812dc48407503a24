package mellevex.layout.macro.label;

import mellevex.imsession.IMEnv;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Lists the images that the report is about: the objects of the study that have pixel rows, one
 * line "Series s, Image i" each, by series and image number; in report and notify layouts of the
 * source "study", in database layouts of the record.
 */
public class ReportImagesMacro extends KeyImagesCounterMacro {

  public ReportImagesMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  public String getHtml(String indent, String mode, LayoutDataSource lds, String trStyle) {
    String study = getStudy(lds);
    if (study == null) return "";
    StringBuffer sb = new StringBuffer();
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select SERNUMBER, IMNUMBER from "
           + IMEnv.getEnv("OBJECTTBL") + " where STYIUID=? and IROWS>0 order by SERNUMBER, IMNUMBER")) {
      ps.setString(1, study);
      ResultSet rs = ps.executeQuery();
      // Lines are joined by <BR> with none before the first; no rows give "".
      while (rs.next())
        sb.append(sb.length() > 0 ? "<BR>\n" : "").append("Series " + rs.getInt(1) + ", Image " + rs.getInt(2));
    } catch (SQLException e) {
      // As in the parent, a database error aborts the page.
      throw new RuntimeException("ReportImagesMacro: " + Helper.throwable2String(e));
    }
    return sb.toString();
  }
}
