package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Shows the number of key images of the study: its Key Object Selection objects (the DICOM key
 * image notes) among the study's objects; in report and notify layouts of the source "study", in
 * database layouts of the record.
 */
public class KeyImagesCounterMacro extends LabelMacro {

  /** SOP class of the Key Object Selection Document */
  static final String KEYOBJECT_SOPCLASS = "1.2.840.10008.5.1.4.1.1.88.59";

  private FieldPointer m_study;

  public KeyImagesCounterMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  public void checkProperties() throws IMException {
    m_study = getStudyField("SYUI");
  }

  /** The UID of the study, null without one. */
  protected String getStudy(LayoutDataSource lds) {
    return m_study == null ? null : lds.getValue(m_study);
  }

  @Override
  public String getHtml(String indent, String mode, LayoutDataSource lds, String trStyle) {
    String study = getStudy(lds);
    // Without a study UID, nothing is shown rather than 0.
    if (study == null) return "";
    // Closing the statement also closes its result set.
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select count(*) from "
           + IMEnv.getEnv("OBJECTTBL") + " where STYIUID=? and SOPCLUID=?")) {
      ps.setString(1, study);
      ps.setString(2, KEYOBJECT_SOPCLASS);
      ResultSet rs = ps.executeQuery();
      // count(*) always gives one row, so "0" is only a fallback. The count is returned as text,
      // as the database gives it.
      return rs.next() ? rs.getString(1) : "0";
    } catch (SQLException e) {
      // A database error aborts the page, unlike the input macros, which log it and go on.
      throw new RuntimeException("KeyImagesCounterMacro: " + Helper.throwable2String(e));
    }
  }
}
