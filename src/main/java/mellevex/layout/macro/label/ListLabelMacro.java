package mellevex.layout.macro.label;

import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.lists.ListDescriptor;
import mellevex.util.Helper;

/**
 * Shows the name of the list (worklist) that the request works on (cList_&lt;type&gt;=owner/name),
 * "owner/name" for a list of another user; nothing without one.
 */
public class ListLabelMacro extends LabelMacro {

  public ListLabelMacro(LayoutPart parent) {
    super(parent);
  }

  @Override
  public String getHtml(String indent, String mode, LayoutDataSource lds, String trStyle) {
    IMSession is = lds.getSession();
    // Without a session or request there is no list, so nothing is shown.
    ListDescriptor ld = is == null || is.imRequest == null ? null : is.imRequest.getListDescriptor();
    if (ld == null || ld.getListName() == null) return "";
    String owner = ld.getListOwner();
    // An unset owner counts as the user's own list, so only its name is shown. Here is cannot be
    // null, since ld is null without a session.
    boolean own = owner == null || owner.equals(is.getProfileUser());
    return Helper.htmlEncode((own ? "" : owner + "/") + ld.getListName());
  }
}
