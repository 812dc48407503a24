package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.util.Button;

/**
 * Adds a record to, or deletes the current record of, the repeating table "table" (a parttype of
 * the layout): "oper" Add or Del. Submits the layout form with that operation and, in cField, the
 * form input name of the table's ID field (the current record's for Del, no record for Add).
 * Shown as the Save button (editonly mode, users who may edit the records).
 */
public class RecordButtonMacro extends ButtonMacro {

  /**
   * Set only by checkProperties. While it is null, getHtml shows nothing.
   */
  private SourcePointer m_source;
  /**
   * The ID column of the table, looked up once when the properties are checked.
   */
  private String m_idField;

  public RecordButtonMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  public void checkProperties() throws IMException {
    String table = getProperty("table"), oper = getProperty("oper");
    if (table == null || oper == null)
      throw new IMException("Required property \"table\" or \"oper\" missing in RecordButtonMacro"
                            + (getID() == null ? "" : " " + getID()) + "!");
    // The match is case-sensitive: only the exact words Add and Del pass.
    if (!"Add".equals(oper) && !"Del".equals(oper))
      throw new IMException("Invalid value (" + oper + ") for property oper: Add or Del.");
    m_source = new SourcePointer(this, table);
    // A runtime failure of the lookup becomes an IMException, so the property check reports it
    // like the other errors.
    try {
      m_idField = IMBaseFieldManager.staticGetIDField(m_source.m_stable);
    } catch (RuntimeException e) {
      throw new IMException("RecordButtonMacro: " + e.getMessage());
    }
  }

  @Override
  public String getHtml(String indent, String mode, LayoutDataSource lds, String trStyle) {
    // A null m_source means checkProperties has not passed. The rest is the SaveButtonMacro rule.
    if (m_source == null || !"xml editing".equals(mode)
        && !("editonly".equals(mode) && SaveButtonMacro.mayEdit(lds.getSession(), getRoot().getLayoutType())))
      return "";
    String oper = getProperty("oper");
    FieldPointer id = new FieldPointer(m_source, m_idField);
    // Del sends the current record's ID input name. Add sends the name of an instance with no
    // record (null), because a new row has none yet.
    String field = "Del".equals(oper) ? lds.getFormInputName(id) : new FieldInstancePointer(id, null).composeFormInputName();
    // The image for Del is named Delete, while the submitted operation stays Del.
    return getFieldSubmitButton(indent, lds, oper, "Add".equals(oper) ? "Add" : "Delete", field);
  }

  /** The image button name, linked to doSubmitWithFieldName(self.document.saveForm,'op','field'). */
  static String getFieldSubmitButton(String indent, LayoutDataSource lds, String op, String name, String field) {
    // field goes into a single-quoted JavaScript string, so the form input name must hold no
    // quote.
    return indent + "<A HREF=\"javascript:doSubmitWithFieldName(self.document.saveForm,'" + op + "','" + field + "');\" "
      + "onMouseOver=\"window.status='" + name + "'; return true\">"
      + Button.getJsButton(lds.getSession(), name, "") + "</a>\n";
  }
}
