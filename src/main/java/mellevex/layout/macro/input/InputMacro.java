package mellevex.layout.macro.input;

import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.macro.Macro;
import mellevex.layout.validator.Validator;

/**
 * Base of the input macros: each edits the field named by getFieldPointer. The form input is
 * named by the data source (getFormInputName), so the saved value finds its table and row.
 */
public abstract class InputMacro extends Macro {

  public InputMacro(LayoutPart parent) {
    super(parent);
  }

  /** The edited field. */
  public abstract FieldPointer getFieldPointer();

  /** The UI name of the edited field. */
  protected String getFieldName() {
    FieldPointer fp = getFieldPointer();
    // Without a field pointer, the macro's ID serves as the name.
    return fp == null ? getID() : getFieldUIName(fp.m_sfieldID);
  }

  /** The current value of the edited field. */
  protected String getValue(LayoutDataSource lds) {
    return lds.getValue(getFieldPointer());
  }

  /** The UI name of a field, the COLID when it has none. */
  protected String getFieldUIName(String colid) {
    String n = IMBaseFieldManager.staticGetUiName(colid);
    return n == null ? colid : n;
  }

  /** The form input gets the focus. */
  @Override
  public String getFocusID(DBLayoutDataSource lds) {
    FieldPointer fp = getFieldPointer();
    // No field pointer means no focus target, which is null.
    return fp == null ? null : lds.getFormInputName(fp);
  }

  /**
   * A mandatory field left empty gives the validator a warning or an error, as its mandatory
   * status says.
   */
  @Override
  public void checkMandatory(Validator validator) {
    FieldPointer fp = getFieldPointer();
    if (fp == null) return;
    String st = validator.getMandStatus(fp);
    // Only the statuses warning and error lead to a check. Any other status, null included, skips
    // the value.
    if (!"warning".equals(st) && !"error".equals(st)) return;
    // The value is read from the validator's own data source.
    String v = validator.getDataSource().getValue(fp);
    // Text of spaces only counts as empty too. The status becomes the message level, warning or
    // error.
    if (v == null || v.trim().length() == 0)
      validator.addMessage(st, getFieldName() + " is mandatory.");
  }
}
