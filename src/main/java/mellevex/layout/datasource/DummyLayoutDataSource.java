package mellevex.layout.datasource;

import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;

import java.util.Properties;

/**
 * Preview data for the layout editor: one row of every source, whose fields show their names.
 * Macro.getMacroHtml hands it the properties of the macro being shown.
 */
public class DummyLayoutDataSource implements LayoutDataSource {

  private final IMSession m_session;
  private Properties m_macroProps = new Properties();

  public DummyLayoutDataSource(IMSession session) {
    m_session = session;
  }

  public void setMacroProps(Properties props) {
    // Null is replaced by empty properties, so getValue never looks up in null.
    m_macroProps = props == null ? new Properties() : props;
  }

  public IMSession getSession() {
    return m_session;
  }

  /** "[name]": the UI name of the field, else the macro's content property, else the field ID. */
  public String getValue(FieldPointer field) {
    // Macros without a field ID fall through to the content property, then to the macro ID.
    // Example: no UI name and no content gives "[" + field ID + "]".
    String n = field.m_sfieldID == null ? null : IMBaseFieldManager.staticGetUiName(field.m_sfieldID);
    if (n == null) n = m_macroProps.getProperty("content", field.m_sfieldID != null ? field.m_sfieldID : field.m_smacroID);
    return "[" + n + "]";
  }

  public String getValue(FieldPointer field, String def) {
    return getValue(field);
  }

  /**
   * Every field counts as editable, so the preview shows the inputs.
   */
  public boolean isEditable(FieldPointer field) {
    return true;
  }

  public String getFormInputName(FieldPointer field) {
    // A null row ID gives the input name of a row not stored yet.
    return new FieldInstancePointer(field, null).composeFormInputName();
  }

  public int getRepeatCount(SourcePointer source) {
    // Every source has exactly one row, at index 0.
    return 1;
  }

  public int getRepeatPointer(SourcePointer source) {
    return 0;
  }

  /**
   * The pointer is ignored, so it stays 0.
   */
  public void setRepeatPointer(SourcePointer source, int pointer) {
  }
}
