package mellevex.scheduler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Helpers of the scheduler (orders, patients, procedures and devices of the Scheduler* tables).
 */
public class SchedulerInterface {

  /** the stored form of a date and time (DT) */
  public static final String DATETIMEFORMAT = "yyyyMMdd_HHmmss";

  /**
   * The date and time (YYYYMMDD_HHMMSS) moved by delta seconds; a value of another form, an empty
   * one for instance, is returned as it is.
   */
  public static String addToDateTime(String dateTime, int delta) {
    // A new format is made on each call because SimpleDateFormat is not thread-safe.
    SimpleDateFormat f = new SimpleDateFormat(DATETIMEFORMAT);
    // With leniency off, an impossible month or day fails to parse and the value comes back
    // unchanged instead of rolling over.
    f.setLenient(false);
    try {
      // Only 15-character values are parsed; any other length is returned unchanged.
      if (dateTime == null || dateTime.length() != DATETIMEFORMAT.length()) return dateTime;
      Calendar c = new GregorianCalendar();
      c.setTime(f.parse(dateTime));
      // A negative delta moves the time back.
      c.add(Calendar.SECOND, delta);
      return f.format(c.getTime());
    } catch (ParseException e) {
      return dateTime;
    }
  }
}
