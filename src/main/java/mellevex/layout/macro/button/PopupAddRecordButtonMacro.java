package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Button;
import mellevex.util.Helper;

/**
 * "Add": opens in a popup window the layout page with the layout "layout" for a new record, in
 * editonly mode. Shown as the Save button (editonly mode, users who may edit the records).
 */
public class PopupAddRecordButtonMacro extends ButtonMacro {

  public PopupAddRecordButtonMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  public void checkProperties() throws IMException {
    getRequiredProperty("layout", "PopupAddRecordButtonMacro");
  }

  @Override
  public String getHtml(String indent, String mode, LayoutDataSource lds, String trStyle) {
    // Same rule as SaveButtonMacro.isShown: always in the editor, else only in editonly for users
    // whom mayEdit allows.
    if (!"xml editing".equals(mode)
        && !("editonly".equals(mode) && SaveButtonMacro.mayEdit(lds.getSession(), getRoot().getLayoutType())))
      return "";
    // The layout name is URL-encoded for the query string. The whole javascript: URL is then
    // HTML-encoded because it sits inside the HREF attribute.
    String url = "/cases/layout.jsp?cLayout=" + Helper.URLEncode(getProperty("layout")) + "&cMode=editonly";
    return indent + "<A HREF=\"" + Helper.htmlEncode("javascript:jsPopup('" + url + "','imw_addrecord',true,true)")
      + "\" onMouseOver=\"window.status='Add'; return true\">" + Button.getJsButton(lds.getSession(), "Add", "") + "</a>\n";
  }
}
