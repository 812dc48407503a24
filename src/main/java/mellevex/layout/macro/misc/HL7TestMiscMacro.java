package mellevex.layout.macro.misc;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.layout.macro.Macro;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Sends the report of a report layout as an HL7 test message (ORU^R01, processing ID T: the
 * study and one OBX per interpretation) to the HL7 device "device" (a TARGETTBL device of type H),
 * by MLLP over TCP, whenever the layout is shown (not in the editor), and shows the outcome: the
 * acknowledgement code of the device, or the error.
 */
public class HL7TestMiscMacro extends Macro {

  private static final String[] STUDY = { "PAID", "PANM", "ACCN", "DSCR" };
  private static final String[] ITEM = { "intid", "typeid", "statid", "RAUT" };
  private static final int TIMEOUT = 10000;

  public HL7TestMiscMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  public void checkProperties() throws IMException {
    getRequiredProperty("device", "HL7TestMiscMacro");
  }

  @Override
  public void check() throws IMException {
    checkReportLayout();
  }

  @Override
  public String getHtml(String indent, String mode, LayoutDataSource lds, String trStyle) {
    String dev = getProperty("device");
    if ("xml editing".equals(mode)) return "[HL7 test message to " + Helper.htmlEncode(dev) + "]";
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select HOST, PORT, APPLICID, FACILITYID from "
           + IMEnv.getEnv("TARGETTBL") + " where ID=? and TYPE='H'")) {
      ps.setString(1, dev);
      ResultSet rs = ps.executeQuery();
      if (!rs.next()) throw new IMException("no HL7 device " + dev);
      String ack = send(rs.getString(1), Integer.parseInt(rs.getString(2).trim()),
                        getMessage(lds, rs.getString(3), rs.getString(4)));
      return "HL7 test message sent to " + Helper.htmlEncode(dev) + ": " + Helper.htmlEncode(ack);
    } catch (Exception e) {
      return "<font color=red>HL7 test message to " + Helper.htmlEncode(dev) + " failed: "
        + Helper.htmlEncode(e.getMessage()) + "</font>";
    }
  }

  /** The message: MSH (this site's application and facility of $HL7_VAR/server.cfg), PID, OBR, OBXs. */
  String getMessage(LayoutDataSource lds, String rcvApp, String rcvFac) {
    IMProperties srv = new IMProperties();
    srv.recRead(IMEnv.getEnv("HL7_VAR") + "/server.cfg");
    String[] s = new String[STUDY.length];
    for (int i = 0; i < s.length; i++) s[i] = esc(lds.getValue(new FieldPointer(SRCSTUDY, STUDY[i]), ""));
    String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    StringBuffer sb = new StringBuffer("MSH|^~\\&|" + esc(srv.getProperty("HL7_APP_ID", "")) + "|"
      + esc(srv.getProperty("HL7_FAC_ID", "")) + "|" + esc(rcvApp) + "|" + esc(rcvFac) + "|" + now + "||ORU^R01|T"
      + now + "|T|2.3\r" + "PID|1||" + s[0] + "||" + s[1].replace("\\S\\", "^") + "\r" + "OBR|1||" + s[2] + "|^" + s[3] + "\r");
    SourcePointer sp = new SourcePointer(SRCADDENDUM);
    int keep = lds.getRepeatPointer(sp);
    for (int n = 0; n < lds.getRepeatCount(sp); n++) {
      lds.setRepeatPointer(sp, n);
      String[] v = new String[ITEM.length];
      for (int i = 0; i < v.length; i++) v[i] = esc(lds.getValue(new FieldPointer(SRCADDENDUM, ITEM[i]), ""));
      sb.append("OBX|" + (n + 1) + "|ST|" + v[1] + "^" + v[0] + "||" + v[2] + "||||||"
                + ("FINAL".equals(v[2]) || "APPROVED".equals(v[2]) ? "F" : "P") + "|||||" + v[3] + "\r");
    }
    lds.setRepeatPointer(sp, keep);
    return sb.toString();
  }

  /** The value with the HL7 delimiters escaped. */
  static String esc(String v) {
    if (v == null) return "";
    return v.replace("\\", "\\E\\").replace("|", "\\F\\").replace("^", "\\S\\").replace("~", "\\R\\")
      .replace("&", "\\T\\").replace("\r", " ").replace("\n", " ");
  }

  /** Sends the message in an MLLP frame; the acknowledgement code (MSA-1) of the answer. */
  static String send(String host, int port, String msg) throws Exception {
    try (Socket so = new Socket()) {
      so.connect(new InetSocketAddress(host, port), TIMEOUT);
      so.setSoTimeout(TIMEOUT);
      OutputStream os = so.getOutputStream();
      os.write(("\u000b" + msg + "\u001c\r").getBytes(StandardCharsets.ISO_8859_1));
      os.flush();
      InputStream is = so.getInputStream();
      ByteArrayOutputStream ans = new ByteArrayOutputStream();
      for (int c = is.read(); c >= 0 && c != 0x1c; c = is.read()) ans.write(c);
      String a = ans.toString("ISO-8859-1");
      int i = a.indexOf("MSA|");
      if (i < 0) throw new IMException("no acknowledgement from " + host + ":" + port);
      return a.substring(i + 4).split("[|\r]")[0];
    }
  }
}
