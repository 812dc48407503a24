package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows the field named by "content", a DICOM date (YYYYMMDD), time (HHMM[SS]) or date-time
 * (YYYYMMDD_HHMMSS), in the SimpleDateFormat pattern "format"; without one as YYYY-MM-DD,
 * HH:MM:SS or YYYY-MM-DD HH:MM:SS.
 */
public class DateTimeLabelMacro extends LabelMacro {

  private FieldPointer m_field;

  public DateTimeLabelMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  public void checkProperties() throws IMException {
    String content = getRequiredProperty(DATALINK, "DateTimeLabelMacro");
    checkFormat(getProperty("format"));
    m_field = new FieldPointer(this, content);
  }

  /** IMException for a pattern that SimpleDateFormat refuses; null is the default. */
  static void checkFormat(String format) throws IMException {
    try {
      // Building the formatter is the test; the instance is thrown away.
      if (format != null) new SimpleDateFormat(format);
    } catch (IllegalArgumentException e) {
      throw new IMException("Invalid date-time format: \"" + format + "\"");
    }
  }

  @Override
  public String getHtml(String indent, String mode, LayoutDataSource lds, String trStyle) {
    // m_field stays null until checkProperties has passed; until then nothing is shown.
    return m_field == null ? "" : Helper.htmlEncode(format(lds.getValue(m_field), getProperty("format")));
  }

  /** the value kinds: pattern of the value, its SimpleDateFormat and the default display format */
  private static final String[][] KINDS = {
    { "\\d{8}", "yyyyMMdd", "yyyy-MM-dd" },
    { "\\d{8}_\\d{4}", "yyyyMMdd_HHmm", "yyyy-MM-dd HH:mm" },
    { "\\d{8}_\\d{6}", "yyyyMMdd_HHmmss", "yyyy-MM-dd HH:mm:ss" },
    { "\\d{4}", "HHmm", "HH:mm" },
    { "\\d{6}", "HHmmss", "HH:mm:ss" } };

  /**
   * The DICOM date, time or date-time (fractions of seconds dropped; an empty date or time part
   * of a composite value left out) in the format, null for the default of its kind. A value of
   * none of these kinds is returned as it is, null as "".
   */
  public static String format(String value, String format) {
    if (value == null) return "";
    String v = value.trim();
    // Fractions of seconds are cut off: 143005.123 becomes 143005.
    if (v.indexOf('.') >= 0) v = v.substring(0, v.indexOf('.'));
    // A composite value with an empty part keeps the other part: a trailing "_" leaves the date, a
    // leading "_" leaves the time.
    if (v.endsWith("_")) v = v.substring(0, v.length() - 1);
    if (v.startsWith("_")) v = v.substring(1);
    for (String[] k : KINDS) {
      // The patterns exclude each other, so at most one kind matches.
      if (!v.matches(k[0])) continue;
      try {
        SimpleDateFormat in = new SimpleDateFormat(k[1]);
        // Non-lenient parsing refuses values like month 13 or hour 25, which then come back
        // unchanged.
        in.setLenient(false);
        Date d = in.parse(v);
        // A bare date formats as midnight, so a format with time fields shows 00:00 for it.
        return new SimpleDateFormat(format == null ? k[2] : format).format(d);
      } catch (ParseException | IllegalArgumentException e) {
        // An unparseable value, or a format refused here, returns the original value untrimmed.
        return value;
      }
    }
    return value;
  }
}
