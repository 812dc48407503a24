package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;

/**
 * An input of the field's type (see GenericDBInputMacro) that only users with one of the rights
 * in "right" (right letters, e.g. "AB") may edit; the others see the value.
 */
public class RestrictableInputMacro extends GenericDBInputMacro {

  public RestrictableInputMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  public void checkProperties() throws IMException {
    super.checkProperties();
    String r = getProperty("right");
    // An empty right would let no one edit the field.
    if (r == null || r.length() == 0)
      throw new IMException("Required property \"right\" missing in " + getClass().getName() + desc() + "!");
  }

  @Override
  protected boolean isEditable(LayoutDataSource lds) {
    IMSession s = lds.getSession();
    String r = getProperty("right");
    // Each character is a right on its own, and one held right is enough. Without a session, the
    // field is not editable.
    for (int i = 0; s != null && i < r.length(); i++)
      if (s.hasRight(r.substring(i, i + 1))) return super.isEditable(lds);
    return false;
  }
}
