package mellevex.expression;

import mellevex.exception.IMException;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * What the names of an expression stand for (see IMExpressionEvaluator): their type ("number",
 * "datetime" or "string") and value. This base knows the built-in names "now" and "today";
 * subclasses resolve field names. Date-times are written yyyyMMdd_HHmmss.
 */
public abstract class IMExpressionContext {

  public static final String NUMBER = "number";
  public static final String DATETIME = "datetime";
  public static final String STRING = "string";

  static final DateTimeFormatter DATETIMEFORMAT = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

  /** The type of a built-in name, null for other names. */
  public String getType(String name) throws IMException {
    // Subclasses that ask this first let "now" and "today" shadow any field of that name.
    return "now".equals(name) || "today".equals(name) ? DATETIME : null;
  }

  /** The value of a built-in name, null for other names. */
  public String getValue(String name) throws IMException {
    if ("now".equals(name)) return LocalDateTime.now().format(DATETIMEFORMAT);
    // Midnight of the current day (yyyyMMdd_000000), typed as a datetime like "now".
    if ("today".equals(name)) return LocalDate.now().atStartOfDay().format(DATETIMEFORMAT);
    return null;
  }

  /** The SQL standing for the name. */
  public abstract String getSQL(String name) throws IMException;
}
