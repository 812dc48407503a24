/*
 * Parses and evaluates an expression in one recursive-descent pass, from or() down through and(),
 * cmp(), add(), mul() and unary() to primary(), each level parsing the next lower one and its own
 * operators. The text, position, context and evaluation flag live in fields that parse() resets,
 * so calls on one instance must not overlap. With evaluation off, the same pass computes only
 * types and leaves values null. typeOnly turns evaluation off for short-circuited operands and the
 * untaken if branch, so their names are type-checked but never valued.
 */
package mellevex.expression;

import mellevex.exception.IMException;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;

/**
 * Evaluates expressions over the names of a context (IMExpressionContext):
 * <pre>
 *   numbers 12 1.5, strings 'a' "b", names (fields such as PRST, Dcstudy_PRST, sum[{m1}];
 *   now, today), ( ), unary - and !, * / %, + -, = == != &lt;&gt; &lt; &lt;= &gt; &gt;=, &amp;&amp;, ||,
 *   functions if(c,a,b) round(x[,n]) abs(x) min(a,...) max(a,...) num(s) len(s) upper(s)
 *   lower(s) date(s) year(d) month(d) day(d)
 * </pre>
 * Values are typed "number", "string" or "datetime" (yyyyMMdd_HHmmss). A string with anything
 * + gives their concatenation; datetime +/- number shifts by days; datetime - datetime gives the
 * days between; comparisons and logic give 1 or 0. Syntax, type and value errors are IMExceptions.
 */
public class IMExpressionEvaluator {

  /**
   * DECIMAL64 (16 digits) bounds divisions such as 1/3, which BigDecimal could not finish exactly.
   */
  private static final MathContext MC = MathContext.DECIMAL64;

  /** A typed value. */
  public static class Value {
    /**
     * m_value is null while only types are computed.
     */
    final String m_type;
    final String m_value;

    Value(String type, String value) {
      m_type = type;
      m_value = value;
    }

    public String getType() {
      return m_type;
    }

    public String getValue() {
      return m_value;
    }
  }

  private String m_expr;
  private int m_pos;
  private IMExpressionContext m_ctx;
  /** false while only types are computed (syntax check, branches not taken) */
  private boolean m_eval;

  /** The value of the expression. */
  public Value getExpressionValue(String expr, IMExpressionContext ctx) throws IMException {
    return parse(expr, ctx, true);
  }

  public String getValue(String expr, IMExpressionContext ctx) throws IMException {
    return getExpressionValue(expr, ctx).getValue();
  }

  /** Checks syntax and types; the context is asked for the type of every name. */
  public void checkSyntax(String expr, IMExpressionContext ctx) throws IMException {
    // With evaluation off, the context's getValue is never called, so fields need no current row.
    parse(expr, ctx, false);
  }

  private Value parse(String expr, IMExpressionContext ctx, boolean eval) throws IMException {
    // A null expression is parsed as empty, which primary() rejects as "Unexpected end".
    m_expr = expr == null ? "" : expr;
    m_pos = 0;
    m_ctx = ctx;
    m_eval = eval;
    Value v = or();
    skip();
    // Input left after a full expression is an error, e.g. "1 2" reports "Unexpected \"2\"".
    if (m_pos < m_expr.length()) throw error("Unexpected \"" + m_expr.substring(m_pos) + "\"");
    return v;
  }

  private IMException error(String msg) {
    // Positions are reported 1-based.
    return new IMException(msg + " at position " + (m_pos + 1) + " of expression: " + m_expr);
  }

  private void skip() {
    while (m_pos < m_expr.length() && Character.isWhitespace(m_expr.charAt(m_pos))) m_pos++;
  }

  /** Consumes the operator if it comes next. */
  private boolean eat(String op) {
    skip();
    // Plain prefix matching, so callers must try longer operators before their one-character
    // prefixes.
    if (!m_expr.startsWith(op, m_pos)) return false;
    m_pos += op.length();
    return true;
  }

  /** Parses with evaluation off (a branch not taken). */
  private Value typeOnly(boolean off, Op op) throws IMException {
    boolean old = m_eval;
    // Once off, evaluation stays off in nested calls; finally restores the flag even when parsing
    // throws.
    m_eval = m_eval && !off;
    try {
      return op.parse();
    } finally {
      m_eval = old;
    }
  }

  private interface Op {
    Value parse() throws IMException;
  }

  private Value or() throws IMException {
    Value l = and();
    while (eat("||")) {
      // A true left side decides the result, so the right side is still parsed for syntax and
      // types but not valued, e.g. "1 || x" never reads x.
      boolean done = m_eval && truth(l);
      Value r = typeOnly(done, this::and);
      l = bool(done || m_eval && truth(r));
    }
    return l;
  }

  private Value and() throws IMException {
    Value l = cmp();
    while (eat("&&")) {
      // A false left side decides the result, so the right side is only type-checked.
      boolean done = m_eval && !truth(l);
      Value r = typeOnly(done, this::cmp);
      l = bool(!done && m_eval && truth(r));
    }
    return l;
  }

  private Value cmp() throws IMException {
    Value l = add();
    // Two-character operators come before "=", "<" and ">" so "<=" is not read as "<" followed by
    // "=".
    String[] ops = { "==", "!=", "<>", "<=", ">=", "=", "<", ">" };
    for (String op : ops) {
      // Only one comparison is taken per level, so "a<b<c" leaves "<c", which parse() then reports
      // as unexpected.
      if (!eat(op)) continue;
      Value r = add();
      if (!l.m_type.equals(r.m_type)) throw error("Cannot compare " + l.m_type + " with " + r.m_type);
      // Types are checked even in type-only mode.
      if (!m_eval) return bool(false);
      // Numbers compare by value and everything else by text; "10" vs "9" gives 10 > 9 as numbers
      // but "10" < "9" as strings. Datetimes in yyyyMMdd_HHmmss sort by text in time order.
      int c = IMExpressionContext.NUMBER.equals(l.m_type) ? num(l).compareTo(num(r)) : l.m_value.compareTo(r.m_value);
      // Both "=" and "==" start with "=" and mean equality.
      boolean res = op.startsWith("=") ? c == 0 : op.equals("!=") || op.equals("<>") ? c != 0
        : op.equals("<=") ? c <= 0 : op.equals(">=") ? c >= 0 : op.equals("<") ? c < 0 : c > 0;
      return bool(res);
    }
    return l;
  }

  private Value add() throws IMException {
    Value l = mul();
    while (true) {
      if (eat("+")) l = plus(l, mul(), 1);
      else if (eat("-")) l = plus(l, mul(), -1);
      else return l;
    }
  }

  private Value plus(Value l, Value r, int sign) throws IMException {
    String lt = l.m_type, rt = r.m_type;
    String n = IMExpressionContext.NUMBER, d = IMExpressionContext.DATETIME, s = IMExpressionContext.STRING;
    // Concatenation applies only to "+"; 'a' + 1.50 gives "a1.5", because numbers carry their
    // canonical text.
    if (sign > 0 && (lt.equals(s) || rt.equals(s))) return new Value(s, m_eval ? l.m_value + r.m_value : null);
    // Subtraction is addition of the right value times -1.
    if (lt.equals(n) && rt.equals(n)) return number(m_eval ? num(l).add(num(r).multiply(BigDecimal.valueOf(sign))) : null);
    // number - datetime is refused, because the sign > 0 test limits the number-first form to
    // addition.
    if (lt.equals(d) && rt.equals(n) || sign > 0 && lt.equals(n) && rt.equals(d)) {
      if (!m_eval) return new Value(d, null);
      Value dt = lt.equals(d) ? l : r;
      // Days become whole seconds, rounded half up: 1.5 days is 129600 s, and with sign -1, minus
      // 2 days is -172800 s.
      long secs = num(lt.equals(d) ? r : l).multiply(BigDecimal.valueOf(86400 * sign)).setScale(0, RoundingMode.HALF_UP).longValue();
      return new Value(d, date(dt).plusSeconds(secs).format(IMExpressionContext.DATETIMEFORMAT));
    }
    if (sign < 0 && lt.equals(d) && rt.equals(d)) {
      if (!m_eval) return number(null);
      // Duration.between(r, l) is l minus r; two datetimes 12 hours apart give 43200 / 86400 =
      // 0.5.
      long secs = Duration.between(date(r), date(l)).getSeconds();
      return number(BigDecimal.valueOf(secs).divide(BigDecimal.valueOf(86400), MC));
    }
    // The operands are named in English order, e.g. "Cannot subtract datetime from number".
    throw error("Cannot " + (sign > 0 ? "add " : "subtract ") + rt + (sign > 0 ? " to " : " from ") + lt);
  }

  private Value mul() throws IMException {
    Value l = unary();
    while (true) {
      String op = eat("*") ? "*" : eat("/") ? "/" : eat("%") ? "%" : null;
      if (op == null) return l;
      Value r = unary();
      if (!IMExpressionContext.NUMBER.equals(l.m_type) || !IMExpressionContext.NUMBER.equals(r.m_type))
        throw error("Cannot apply " + op + " to " + l.m_type + " and " + r.m_type);
      // In type-only mode l already has the number type, so the loop just parses on.
      if (!m_eval) continue;
      // "/" and "%" by zero are refused; "*" by zero is fine.
      if (!"*".equals(op) && num(r).signum() == 0) throw error("Division by zero");
      // BigDecimal.remainder keeps the sign of the dividend: -7 % 3 gives -1.
      l = number("*".equals(op) ? num(l).multiply(num(r)) : "/".equals(op) ? num(l).divide(num(r), MC) : num(l).remainder(num(r)));
    }
  }

  private Value unary() throws IMException {
    // Minus is taken here, before primary(), so number literals are always unsigned; "--2" gives
    // 2.
    if (eat("-")) {
      Value v = unary();
      if (!IMExpressionContext.NUMBER.equals(v.m_type)) throw error("Cannot negate " + v.m_type);
      return number(m_eval ? num(v).negate() : null);
    }
    if (eat("!")) {
      Value v = unary();
      // "!" accepts any type and gives 1 for a zero number or an empty string.
      return bool(m_eval && !truth(v));
    }
    return primary();
  }

  private Value primary() throws IMException {
    skip();
    if (m_pos >= m_expr.length()) throw error("Unexpected end");
    char c = m_expr.charAt(m_pos);
    if (c == '(') {
      m_pos++;
      Value v = or();
      if (!eat(")")) throw error("Missing )");
      return v;
    }
    if (c == '\'' || c == '"') {
      // There are no escapes: a string ends at the next quote of the same kind, so "it's" is one
      // string.
      int e = m_expr.indexOf(c, m_pos + 1);
      if (e < 0) throw error("Unterminated string");
      String s = m_expr.substring(m_pos + 1, e);
      m_pos = e + 1;
      return new Value(IMExpressionContext.STRING, s);
    }
    int start = m_pos;
    // The same scan reads names and numeric literals such as 1.5.
    while (m_pos < m_expr.length() && (Character.isLetterOrDigit(m_expr.charAt(m_pos)) || "_.:".indexOf(m_expr.charAt(m_pos)) >= 0))
      m_pos++;
    // A bracketed suffix such as sum[{m1}] is taken whole up to the first "]", without looking
    // inside.
    if (m_pos < m_expr.length() && m_expr.charAt(m_pos) == '[') {
      int e = m_expr.indexOf(']', m_pos);
      if (e < 0) throw error("Missing ]");
      m_pos = e + 1;
    }
    String name = m_expr.substring(start, m_pos);
    // Nothing name-like here, e.g. an expression starting with ")" or "*".
    if (name.length() == 0) throw error("Unexpected \"" + c + "\"");
    // Only unsigned decimals match; forms such as "1e3" or "1." go to the context as names.
    if (name.matches("[0-9]+(\\.[0-9]+)?")) return number(new BigDecimal(name));
    // A "(" after a name, even after spaces, makes it a call; the name is lower-cased, so ROUND(x)
    // works.
    if (eat("(")) return function(name.toLowerCase());
    String type = m_ctx.getType(name);
    if (type == null) throw error("Unknown name " + name);
    if (!m_eval) return new Value(type, null);
    Value v = new Value(type, m_ctx.getValue(name));
    // Field numbers pass through number(), so "1.50" becomes "1.5", and a non-numeric value throws
    // "Not a number".
    return IMExpressionContext.NUMBER.equals(type) ? number(num(v)) : v;
  }

  private Value function(String f) throws IMException {
    int at = m_pos;
    java.util.List<Value> args = new java.util.ArrayList<Value>();
    // if is parsed apart from the other functions so that only the chosen branch is valued.
    if (f.equals("if")) {
      Value c = or();
      if (!eat(",")) throw error("if needs 3 arguments");
      boolean yes = m_eval && truth(c);
      // a is valued only when the condition is true, and b (below) only when it is false.
      Value a = typeOnly(m_eval && !yes, this::or);
      if (!eat(",")) throw error("if needs 3 arguments");
      Value b = typeOnly(yes, this::or);
      if (!eat(")")) throw error("Missing )");
      // Both branches must have one type, checked even in type-only mode, so the result type never
      // depends on the data.
      if (!a.m_type.equals(b.m_type)) throw error("if gives " + a.m_type + " or " + b.m_type);
      return m_eval ? (yes ? a : b) : a;
    }
    // "f()" parses with no arguments; each function then checks its count.
    if (!eat(")")) {
      do args.add(or()); while (eat(","));
      if (!eat(")")) throw error("Missing )");
    }
    String n = IMExpressionContext.NUMBER, d = IMExpressionContext.DATETIME, s = IMExpressionContext.STRING;
    if (f.equals("round") || f.equals("abs") || f.equals("min") || f.equals("max")) {
      // round takes at most 2 arguments, abs 1, and min and max up to 99.
      argTypes(f, args, f.equals("round") ? 2 : f.equals("abs") ? 1 : 99, n);
      if (args.isEmpty() || f.equals("round") && args.size() > 2) throw error("Wrong arguments of " + f);
      if (!m_eval) return number(null);
      BigDecimal x = num(args.get(0));
      if (f.equals("abs")) return number(x.abs());
      // HALF_UP rounding: round(2.345, 2) gives 2.35 and round(2.5) gives 3; a negative n rounds
      // left of the point, so round(1234, -2) gives 1200.
      if (f.equals("round")) return number(x.setScale(args.size() > 1 ? num(args.get(1)).intValue() : 0, RoundingMode.HALF_UP));
      // The loop also meets the first argument again, which leaves it unchanged; min(3, 1, 2)
      // gives 1.
      for (Value v : args) x = f.equals("min") ? x.min(num(v)) : x.max(num(v));
      return number(x);
    }
    if (f.equals("year") || f.equals("month") || f.equals("day")) {
      argTypes(f, args, 1, d);
      if (!m_eval) return number(null);
      LocalDateTime t = date(args.get(0));
      return number(BigDecimal.valueOf(f.equals("year") ? t.getYear() : f.equals("month") ? t.getMonthValue() : t.getDayOfMonth()));
    }
    if (f.equals("num") || f.equals("len") || f.equals("upper") || f.equals("lower") || f.equals("date")) {
      // These take any argument type; len counts the canonical text, so len(1.50) sees "1.5" and
      // gives 3.
      if (args.size() != 1) throw error(f + " needs 1 argument");
      String v = m_eval ? args.get(0).m_value : null;
      if (f.equals("len")) return number(m_eval ? BigDecimal.valueOf(v.length()) : null);
      // A string is trimmed and parsed, so " 12 " gives 12 and "abc" throws "Not a number".
      if (f.equals("num")) return number(m_eval ? num(args.get(0).m_type.equals(n) ? args.get(0) : new Value(n, v.trim())) : null);
      // Dashes and colons are dropped and the space becomes "_", so "2024-01-31 10:15:00" gives
      // 20240131_101500 and "2024-01-31" gives 20240131_000000.
      if (f.equals("date")) return new Value(d, m_eval ? date(new Value(d, v.replace("-", "").replace(":", "").replace(" ", "_"))).format(IMExpressionContext.DATETIMEFORMAT) : null);
      return new Value(s, m_eval ? (f.equals("upper") ? v.toUpperCase() : v.toLowerCase()) : null);
    }
    // The error then points just after the function's "(".
    m_pos = at;
    throw error("Unknown function " + f);
  }

  private void argTypes(String f, java.util.List<Value> args, int max, String type) throws IMException {
    if (args.size() > max) throw error("Too many arguments of " + f);
    for (Value v : args)
      if (!type.equals(v.m_type)) throw error(f + " needs " + type + " arguments, not " + v.m_type);
  }

  private Value number(BigDecimal b) {
    if (b == null) return new Value(IMExpressionContext.NUMBER, null);
    // stripTrailingZeros gives canonical text: "2.50" becomes "2.5", and 100 becomes 1E+2 with
    // scale -2, which setScale(0) turns back into "100".
    b = b.stripTrailingZeros();
    return new Value(IMExpressionContext.NUMBER, (b.scale() < 0 ? b.setScale(0) : b).toPlainString());
  }

  private Value bool(boolean b) {
    return new Value(IMExpressionContext.NUMBER, m_eval ? (b ? "1" : "0") : null);
  }

  private boolean truth(Value v) throws IMException {
    // Callers guard this with m_eval, since type-only values are null and num() would fail on
    // them.
    if (IMExpressionContext.NUMBER.equals(v.m_type)) return num(v).signum() != 0;
    return v.m_value != null && v.m_value.length() > 0;
  }

  private BigDecimal num(Value v) throws IMException {
    try {
      // Trimming accepts padded field values.
      return new BigDecimal(v.m_value.trim());
    } catch (RuntimeException e) {
      throw error("Not a number: " + v.m_value);
    }
  }

  /** yyyyMMdd_HHmmss, or yyyyMMdd alone. */
  private LocalDateTime date(Value v) throws IMException {
    String s = v.m_value == null ? "" : v.m_value.trim();
    try {
      // Exactly eight characters are a date alone at midnight; anything else must be the full
      // 15-character form.
      if (s.length() == 8) return LocalDate.parse(s, java.time.format.DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay();
      return LocalDateTime.parse(s, IMExpressionContext.DATETIMEFORMAT);
    } catch (DateTimeParseException e) {
      throw error("Not a date: " + s);
    }
  }
}
