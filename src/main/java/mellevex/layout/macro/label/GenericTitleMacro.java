/*
 * Renders a fixed column title, the same for every record: checkProperties requires "colid" and
 * refuses one whose UI-name lookup gives null, and getHtml repeats that lookup on each rendering
 * and HTML-encodes the name.
 */
package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

/**
 * Shows the UI name (column title) of the field "colid" of the field dictionary.
 */
public class GenericTitleMacro extends LabelMacro {

  public GenericTitleMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  public void checkProperties() throws IMException {
    String colid = getRequiredProperty("colid", "GenericTitleMacro");
    // An unknown colid is caught when the layout is checked rather than when it is shown.
    if (IMBaseFieldManager.staticGetUiName(colid) == null)
      throw new IMException("Unknown COLID in GenericTitleMacro: " + colid);
  }

  @Override
  public String getHtml(String indent, String mode, LayoutDataSource lds, String trStyle) {
    return Helper.htmlEncode(IMBaseFieldManager.staticGetUiName(getProperty("colid")));
  }
}
