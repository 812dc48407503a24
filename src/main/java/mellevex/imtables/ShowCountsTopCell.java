/*
 * Renders a table's top cell as a small form that flips the cShowSizes request parameter, plus a
 * button link that submits it. printContent reads the current value, writes its negation into a
 * hidden field, and carries sort, page size, filters and refresh along unless the table params
 * print a context parameter instead.
 */
package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.tables.TopCell;
import mellevex.util.JSHelper;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.jsp.JspWriter;

public class ShowCountsTopCell extends TopCell {

    public static final String SHOW_SIZES_PAR = "cShowSizes";

    TableDescriptor m_descriptor = null;

  public ShowCountsTopCell (TableDescriptor descriptor) {
    super(descriptor.getTableProperties(),null);
    m_descriptor = descriptor;
  }

  public ShowCountsTopCell (TableDescriptor tableDescriptor, Properties textProps) {
    super(tableDescriptor.getTableProperties(),textProps);
    m_descriptor = tableDescriptor;
  }

public void printContent(IMSession is) throws IOException, IMException{
  JspWriter out = is.out;
  String loc = m_descriptor.getIndexPage();
  TableParams t = m_descriptor.getTableParams();
  // Anything but the exact string "true", an absent parameter included, reads as false, so the
  // first click sends true.
  boolean showSizes = "true".equals(is.imRequest.getVal(SHOW_SIZES_PAR));
  out.println("<FORM action=\"" + loc + "\" name=\"showSizesForm\">");
  out.println("<input type=\"hidden\" name=\""+SHOW_SIZES_PAR+"\" value=\""+(!showSizes)+"\">");

  if (!t.printContextFormParam(is)) {
    // Put the parameters (sort,filter) into the form only if we are NOT using
    // context params instead
    t.printSortAsForm(out);
    t.printPageSizeAsForm(out);
    t.printFiltersAsForm(out);
    t.printRefreshAsForm(out);

  }
  out.println("</FORM>");
  printSeparatorTD (is);
  // The script submits the form by its name, so it must match the form tag above; the button name
  // gets ".p" appended while sizes are shown.
  out.print(JSHelper.getJsButtonLink(is, "self.document.showSizesForm.submit()",
      "showCounts" + (showSizes ? ".p" : ""), 0, 0, "Show #Items Column"));

}
}
