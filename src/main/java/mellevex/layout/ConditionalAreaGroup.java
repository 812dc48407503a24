/*
 * Shows or hides a group of layout parts by evaluating its condition for the current record, and
 * offers static helpers that fill in or list the "${...}" field references of a text. holds builds
 * an expression context that reads names as field pointers, typing them by the field's column type
 * and valuing them through the data source. getHtml and isVisible both consult holds except in the
 * editor, and check validates the condition with a context that has no data source.
 */
package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.expression.IMExpressionContext;
import mellevex.expression.IMExpressionEvaluator;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.types.number.IMTypeNumber;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * A group shown only when its "condition" holds: an expression (IMExpressionEvaluator) over field
 * descriptions, true when not 0 and not empty; no condition means always. Its statics replace
 * field references "${description}" embedded in a text (as in data source nester filters).
 */
public class ConditionalAreaGroup extends AreaGroup {

  public static final String CONDITION = "condition";

  public ConditionalAreaGroup(LayoutPart parent) {
    super(parent);
    // The condition key is added to a copy, so the map the superclass put in m_validProps is not
    // changed; its "" value lets checkAttribute accept any text.
    Map<String, Object> m = new HashMap<String, Object>(m_validProps);
    m.put(CONDITION, "");
    m_validProps = m;
  }

  /** The text with each "${description}" replaced by the field's value ("" when it has none). */
  public static String substituteFields(LayoutPart ctx, String text, LayoutDataSource lds) {
    StringBuffer sb = new StringBuffer();
    int i, from = 0;
    // Only a "${" with a '}' after it is replaced; the scan stops at the first one without, and
    // the rest is copied as it stands. Example: "Age ${age}, ${x" with age 42 gives "Age 42, ${x".
    while ((i = text.indexOf("${", from)) >= 0 && text.indexOf('}', i) > 0) {
      int e = text.indexOf('}', i);
      String v = lds.getValue(pointer(ctx, text.substring(i + 2, e)));
      sb.append(text, from, i).append(v == null ? "" : v);
      from = e + 1;
    }
    return sb.append(text.substring(from)).toString();
  }

  /** The fields referred to by "${description}" in the text. */
  public static Collection<FieldPointer> collectEnbeddedFields(LayoutPart ctx, String text) {
    List<FieldPointer> l = new ArrayList<FieldPointer>();
    int i, from = 0;
    while ((i = text.indexOf("${", from)) >= 0 && text.indexOf('}', i) > 0) {
      from = text.indexOf('}', i) + 1;
      l.add(pointer(ctx, text.substring(i + 2, from - 1)));
    }
    return l;
  }

  /**
   * Turns the checked IMException of a bad description into an unchecked one that carries only its
   * message, so the static helpers need not declare it.
   */
  private static FieldPointer pointer(LayoutPart ctx, String desc) {
    try {
      return new FieldPointer(ctx, desc);
    } catch (IMException e) {
      throw new RuntimeException(e.getMessage());
    }
  }

  /** Names are field descriptions, valued through the data source (null lds: types only). */
  private IMExpressionContext getContext(final LayoutDataSource lds) {
    return new IMExpressionContext() {
      public String getType(String name) throws IMException {
        // Names the base context already knows are kept. Any other name is read as a field
        // description: a pointer without a field ID counts as a number, as do numeric fields;
        // date/time fields are DATETIME and every other field is STRING.
        String t = super.getType(name);
        if (t != null) return t;
        FieldPointer fp = new FieldPointer(ConditionalAreaGroup.this, name);
        IMType type = fp.m_sfieldID == null ? null : IMType.getTypeForColid(fp.m_sfieldID);
        return fp.m_sfieldID == null || type instanceof IMTypeNumber ? NUMBER : type instanceof IMTypeDA_TM ? DATETIME : STRING;
      }

      public String getValue(String name) throws IMException {
        String v = super.getValue(name);
        return v != null ? v : lds.getValue(new FieldPointer(ConditionalAreaGroup.this, name), "");
      }

      public String getSQL(String name) throws IMException {
        throw new IMException("No SQL in layout conditions");
      }
    };
  }

  private boolean holds(LayoutDataSource lds) {
    String cond = getProperty(CONDITION, "");
    if (cond.trim().length() == 0) return true;
    try {
      String v = new IMExpressionEvaluator().getValue(cond, getContext(lds));
      // Only a null or empty result or the exact text "0" is false; "1" or "yes" shows the group.
      return v != null && v.length() > 0 && !v.equals("0");
    } catch (IMException e) {
      // An evaluation error is logged and hides the group instead of failing the render.
      Helper.DEBUG("ConditionalAreaGroup", getID() + ": " + e.getMessage());
      return false;
    }
  }

  @Override
  public void check() throws IMException {
    super.check();
    // Without a condition the constant "1" is checked, so an unset condition always passes.
    new IMExpressionEvaluator().checkSyntax(getProperty(CONDITION, "1"), getContext(null));
  }

  @Override
  public void parseXML(String inputLine, BufferedReader br) throws IMException {
    parseXML(inputLine, br, "conditionalareagroup", getValidProps(m_validProps));
  }

  @Override
  public String generateXML(String ind) {
    return generateXML(ind, "conditionalareagroup");
  }

  @Override
  public String getHtml(String ind, String mode, LayoutDataSource lds, String trStyle) {
    // In the editor the group is always drawn, so a group whose condition fails can still be
    // edited.
    return "xml editing".equals(mode) || holds(lds) ? super.getHtml(ind, mode, lds, trStyle) : "";
  }

  @Override
  protected boolean isVisible(String mode, LayoutDataSource lds) {
    return super.isVisible(mode, lds) && ("xml editing".equals(mode) || holds(lds));
  }

  @Override
  public String getPropertiesForm(String ind, IMSession session) {
    return getPropertiesForm(ind, session, m_validProps, new ArrayList<String>(new TreeSet<String>(m_validProps.keySet())), null);
  }
}
