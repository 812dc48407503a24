package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;

/**
 * Edits the field named by "content" ("table_COLID" or "COLID") through the input of its type.
 * In editonly mode an editable field gets an input named by the data source; otherwise, and in
 * the viewonly and printfriendly modes, the value is shown as text of its type.
 * The other input macros of the package extend this one and change the input or the text.
 */
public class GenericDBInputMacro extends InputMacro {

  protected FieldPointer m_field = null;
  protected IMType m_type = null;
  /** true (set by the constructor) for a subclass that queries the field's column, m_dbName */
  protected boolean m_queriesColumn = false;
  /** the field's column in its table, when m_queriesColumn */
  protected String m_dbName = null;

  public GenericDBInputMacro(LayoutPart parent) {
    super(parent);
  }

  /** " <id>" for the error texts, "" without an ID. */
  protected String desc() {
    return getID() == null ? "" : " " + getID();
  }

  /**
   * Reads "content" and, for a subclass that queries the field's column, finds the column (an
   * error for a field that is no single column); a subclass checks its own properties after this.
   */
  @Override
  public void checkProperties() throws IMException {
    // An empty content counts as missing, like an absent one.
    String content = getProperty(DATALINK);
    if (content == null || content.length() == 0)
      throw new IMException("Required property \"" + DATALINK + "\" missing in " + getClass().getName() + desc() + "!");
    m_field = new FieldPointer(this, content);
    // The type follows from the COLID alone.
    m_type = IMType.getTypeForColid(m_field.m_sfieldID);
    if (m_queriesColumn) {
      m_dbName = IMBaseFieldManager.staticGetDbName(m_field.m_sfieldID);
      // A database name holding a comma is taken as more than one column, which the single-column
      // query cannot use.
      if (m_dbName == null || m_dbName.length() == 0 || m_dbName.indexOf(',') >= 0)
        throw new IMException("The field " + m_field.m_sfieldID + " is no column in " + getClass().getName() + desc() + "!");
    }
  }

  @Override
  public FieldPointer getFieldPointer() {
    return m_field;
  }

  @Override
  public String getHtml(String indent, String mode, LayoutDataSource lds, String trStyle) {
    String val = getValue(lds);
    // Both must hold. In editonly mode, a field the data source does not edit falls through to
    // text.
    if ("editonly".equals(mode) && isEditable(lds))
      return getInput(lds.getFormInputName(m_field), val, lds);
    // Null and empty values show as &nbsp;, so getText only ever receives a set value.
    return val == null || val.length() == 0 ? "&nbsp;" : getText(val, lds);
  }

  /** Whether the field is edited here; the data source decides. */
  protected boolean isEditable(LayoutDataSource lds) {
    return lds.isEditable(m_field);
  }

  /** The input of the field's type. */
  protected String getInput(String name, String val, LayoutDataSource lds) {
    try {
      return m_type.input(name, val, false, lds.getSession(), new Properties());
    } catch (IOException e) {
      // getHtml declares no checked exception, so the IOException is rethrown unchecked with its
      // text.
      throw new RuntimeException(Helper.throwable2String(e));
    }
  }

  /** A value that is set, as HTML text of the field's type. */
  protected String getText(String val, LayoutDataSource lds) {
    // The type's display text is HTML-encoded here. An overriding getText must encode its own
    // output.
    return Helper.htmlEncode(m_type.displayText(val));
  }
}
