package mellevex.jsputil;

import mellevex.dicom.RegisterDicomFile;
import mellevex.dicom.ReportDicomFile;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.WorklistResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.tables.TableDescriptor;
import mellevex.types.flag.IMTypeur;
import mellevex.util.Helper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Helpers of the report pages and of the layout page's operations.
 */
public class ReportToolbox {

  /** the request parameters that every report form passes on */
  static final String[] COMMON = { "cStudy", "cContext", "cBack" };

  /**
   * The hidden inputs common to the report forms: the study (cStudy), the request context
   * (cContext) and the page to go back to (cBack), as the current request has them.
   */
  public static String getCommonHidden(IMSession session, String indent) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < COMMON.length; i++) {
      // With no request, or a parameter missing from it, no input is written. Values are
      // HTML-encoded and inputs separated by "\n" with no trailing newline.
      String v = session.imRequest == null ? null : session.imRequest.getVal(COMMON[i]);
      if (v != null)
        sb.append(sb.length() > 0 ? "\n" : "").append(indent).append("<INPUT type=\"hidden\" name=\"")
          .append(COMMON[i]).append("\" value=\"").append(Helper.htmlEncode(v)).append("\">");
    }
    return sb.toString();
  }

  /**
   * Approve, Unfinal or RemoveAddendum on the interpretation of the study (a row of REPORTTBL,
   * named by the form input name field): Approve sets a status below APPROVED to APPROVED, Unfinal
   * an APPROVED or FINAL one back to TRANSCRIBED, the status before approval; RemoveAddendum
   * deletes an addendum not approved yet. The study's status then follows its report rows
   * (RegisterDicomFile.updateStudyOnReportTable). Needs the report right.
   * @return the message to show
   */
  public static String changeInterpretation(IMSession session, String op, String study, String field) {
    FieldInstancePointer fi = FieldInstancePointer.decomposeFormInputName(field);
    // A field name without a row ID, or a user without the report right, changes nothing.
    if (fi == null || fi.m_sRowID == null || !session.hasRight(IMTypeur.REPORT_RIGHT)) return op + " is not allowed.";
    String rt = IMEnv.getEnv("REPORTTBL"), sql = null, status = null;
    int approved = ReportDicomFile.convertStatusId("APPROVED");
    try {
      PreparedStatement ps = IMEnv.getDB().prepareStatement("select ISTATUS, ITYPE from " + rt + " where SOPIUID=? and STYIUID=?");
      ps.setString(1, fi.m_sRowID);
      ps.setString(2, study);
      ResultSet rs = ps.executeQuery();
      // -1 marks a missing row. Statuses are compared as numbers, so the order of
      // ReportDicomFile's status IDs decides what counts as below APPROVED.
      int st = rs.next() ? ReportDicomFile.convertStatusId(rs.getString(1)) : -1;
      // Column 2 is read only when a row was found.
      boolean addendum = st >= 0 && "ADDENDUM".equals(rs.getString(2));
      ps.close();
      if ("Approve".equals(op) && st >= 0 && st < approved) status = "APPROVED";
      if ("Unfinal".equals(op) && st >= approved) status = "TRANSCRIBED";
      // The update is keyed by SOPIUID alone; the select above already tied that row to the study.
      if (status != null) sql = "update " + rt + " set ISTATUS=? where SOPIUID=?";
      // Only an addendum below APPROVED is deleted. status stays null for this op, so the delete
      // is the statement run.
      if ("RemoveAddendum".equals(op) && addendum && st < approved) sql = "delete from " + rt + " where SOPIUID=?";
      if (sql == null) return op + " does not apply to this interpretation.";
      ps = IMEnv.getDB().prepareStatement(sql);
      if (status != null) ps.setString(1, status);
      // The row ID is parameter 2 of the update and parameter 1 of the delete.
      ps.setString(status == null ? 1 : 2, fi.m_sRowID);
      ps.executeUpdate();
      ps.close();
    } catch (SQLException e) {
      Helper.DEBUG("ReportToolbox.changeInterpretation", Helper.throwable2String(e));
      return op + " failed.";
    }
    // The study status is recomputed only after a change succeeded; refusals and SQL errors return
    // earlier.
    RegisterDicomFile.updateStudyOnReportTable(study);
    return op + " done.";
  }

  /** The study after study in the worklist of the request's context (cContext), null when none. */
  public static String getNextStudy(IMSession session, String study) {
    if (session.imRequest.m_context == null) return null;
    // mergeContext runs before WorklistTableParams reads the request, so the list is built from
    // the context's parameters.
    session.imRequest.mergeContext();
    TableDescriptor desc = new TableDescriptor();
    desc.setFieldManager(IMBaseFieldManager.DEFAULTFIELDMANAGER);
    desc.setTableParams(new WorklistTableParams(session, session.getProfileUser(), session.hasRight(IMTypeur.ADMIN_RIGHT)));
    WorklistResult wr = new WorklistResult(desc, true);
    boolean found = false;
    // The worklist is walked in its own order. The last study, or one not in the list, gives null.
    while (wr.next()) {
      String s = wr.getValue("SYUI", "");
      if (found) return s;
      found = s.equals(study);
    }
    return null;
  }

  /**
   * Upload: the file fileName (its name without path parts is kept) for the record rec of the main
   * table, when the table has attachments (SCHEDULERATTACHMENTTBL, joined to it: the scheduler
   * orders). It is stored as $VAR/attachments/<rec>/<name>, and the attachment row id of the record
   * gets the kind (e.g. Waiver Form) and the name.
   * @return the message to show, null when the table has no attachments
   */
  public static String uploadAttachment(String mainTable, String rec, String id, String kind, String fileName, InputStream in) {
    String at = IMEnv.getEnv("SCHEDULERATTACHMENTTBL");
    // null means the table has no attachments, which differs from a failed upload.
    if (at == null || mainTable == null || !IMBaseFieldManager.isConnected(mainTable, at)) return null;
    // Both '/' and '\' are cut, so a Windows client path like "C:\docs\waiver.pdf" gives
    // "waiver.pdf".
    String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
    // rec must be one path component and neither name may start with '.', so the file stays inside
    // $VAR/attachments/<rec>.
    if (name.length() == 0 || name.startsWith(".") || rec.length() == 0 || rec.startsWith(".")
        || !new File(rec).getName().equals(rec))
      return "Uploading failed.";
    try {
      File dir = new File(IMEnv.getEnv("VAR") + "/attachments", rec);
      dir.mkdirs();
      // try-with-resources closes the caller's stream whether the copy works or not.
      try (InputStream is = in) {
        // A file of the same name is overwritten, yet each upload inserts a new row.
        Files.copy(is, new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      PreparedStatement ps = IMEnv.getDB().prepareStatement("insert into " + at + " (" + IMBaseFieldManager.staticGetDbName("0XID")
        + ", " + IMBaseFieldManager.staticGetDbName("0XOI") + ", " + IMBaseFieldManager.staticGetDbName("0XTY") + ", "
        + IMBaseFieldManager.staticGetDbName("0XFN") + ") values (?,?,?,?)");
      ps.setString(1, id);
      ps.setString(2, rec);
      // A null kind is stored as "".
      ps.setString(3, kind == null ? "" : kind);
      ps.setString(4, name);
      ps.executeUpdate();
      ps.close();
    } catch (IOException | SQLException e) {
      Helper.DEBUG("ReportToolbox.uploadAttachment", Helper.throwable2String(e));
      return "Uploading failed.";
    }
    return "Uploaded " + name + ".";
  }
}
