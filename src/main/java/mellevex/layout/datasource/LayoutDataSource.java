package mellevex.layout.datasource;

import mellevex.imsession.IMSession;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;

/**
 * The values a layout shows and edits. A repeating source (a table with several rows) has a repeat
 * cursor: getValue reads the row the cursor of the field's source points at.
 */
public interface LayoutDataSource {

  IMSession getSession();

  /** The field's value in the current row, null when none. */
  String getValue(FieldPointer field);

  /** The field's value in the current row, def when none. */
  String getValue(FieldPointer field, String def);

  boolean isEditable(FieldPointer field);

  /** The name of the form input editing the field in the current row. */
  String getFormInputName(FieldPointer field);

  /** The number of rows of the source. */
  int getRepeatCount(SourcePointer source);

  /** The current row of the source, from 0. */
  int getRepeatPointer(SourcePointer source);

  /**
   * Later getValue and getFormInputName calls for fields of this source read the row it points at.
   */
  void setRepeatPointer(SourcePointer source, int pointer);
}
