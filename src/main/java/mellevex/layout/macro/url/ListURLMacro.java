/*
 * Builds the "List" link from the list descriptor of the session's current request. It uses the
 * first page registered for the list type, or /cases/index.jsp, and adds the list as a query
 * parameter.
 */
package mellevex.layout.macro.url;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.Macro;
import mellevex.lists.GenericUserList;
import mellevex.lists.ListDescriptor;
import mellevex.util.Helper;

import java.util.List;

/**
 * A link to the list page (the worklist, /cases/index.jsp), showing the list that the request
 * works on (cList_&lt;type&gt;=owner/name) when it names one. No link in print-friendly mode.
 */
public class ListURLMacro extends Macro {

  public ListURLMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  public void checkProperties() throws IMException {
  }

  @Override
  public String getHtml(String indent, String mode, LayoutDataSource lds, String trStyle) {
    if ("printfriendly".equals(mode)) return "";
    IMSession is = lds.getSession();
    // A missing session or request gives no descriptor, so the link goes to the plain list page.
    ListDescriptor ld = is == null || is.imRequest == null ? null : is.imRequest.getListDescriptor();
    String url = "/cases/index.jsp";
    // The name and the parameter name are both needed to form "param=value".
    if (ld != null && ld.getListName() != null && ld.getListParameterName() != null) {
      List<String> pages = GenericUserList.getPages(ld.getListType());
      // If no page is registered for the type, the default page stays.
      if (!pages.isEmpty()) url = pages.get(0);
      // State folders are named alone; other lists are named owner/name.
      url += "?" + ld.getListParameterName() + "="
        + Helper.URLEncode(ld.isStateFolder() ? ld.getListName() : ld.getListOwner() + "/" + ld.getListName());
    }
    return "<A HREF=\"" + Helper.htmlEncode(url) + "\">List</A>";
  }
}
