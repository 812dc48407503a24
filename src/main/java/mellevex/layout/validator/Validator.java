package mellevex.layout.validator;

import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks a layout form: which fields are mandatory ("warning" or "error"), and the warnings and
 * errors found. This plain validator has no rules of its own; a layout type's validator extends
 * it (preValidate marks the mandatory fields, validate checks the form).
 */
public class Validator {

  public static final String WARNING = "warning";
  public static final String ERROR = "error";

  protected LayoutDataSource m_dataSource;
  /** field -&gt; WARNING or ERROR */
  protected final Map<FieldPointer, String> m_mandStatus = new HashMap<FieldPointer, String>();
  /**
   * addMessage sends any level other than WARNING here to m_errors, null and unknown levels
   * included.
   */
  protected final List<String> m_warnings = new ArrayList<String>();
  protected final List<String> m_errors = new ArrayList<String>();

  public LayoutDataSource getDataSource() {
    return m_dataSource;
  }

  public void setDataSource(LayoutDataSource lds) {
    m_dataSource = lds;
  }

  /** WARNING or ERROR for a mandatory field, else null. */
  public String getMandStatus(FieldPointer fp) {
    // Lookups and stores both key the map with a new FieldPointer built from fp, never with the
    // caller's object itself.
    return m_mandStatus.get(new FieldPointer(fp));
  }

  public void setMandStatus(FieldPointer fp, String status) {
    m_mandStatus.put(new FieldPointer(fp), status);
  }

  /** Adds a message to the warnings (level WARNING) or to the errors. */
  public void addMessage(String level, String message) {
    (WARNING.equals(level) ? m_warnings : m_errors).add(message);
  }

  /**
   * This is the validator's own list, not a copy, so anything a caller adds becomes one of its
   * warnings.
   */
  public List<String> getWarnings() {
    return m_warnings;
  }

  public List<String> getErrors() {
    return m_errors;
  }

  /** Marks the mandatory fields; runs before validate. */
  protected void preValidate() {
  }

  /** Checks the form; adds to the warnings and errors. */
  public void validate() {
  }
}
