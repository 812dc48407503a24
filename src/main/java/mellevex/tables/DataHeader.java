package mellevex.tables;

import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;

/**
 * Header of a field column. The first row shows the field's name, a sort link when sortable
 * (cSorts=a_/d_COLID through the page's sortParams); the second row shows the field's filter,
 * a link to the filter pop-up when filterable (popUpFilterWin with cField=COLID).
 */
public class DataHeader extends Header {

	TableDescriptor	m_descriptor;
	String		m_field;

	public DataHeader(TableDescriptor descriptor, String field) {
		m_descriptor = descriptor;
		m_field = field;
	}

	public void printFirstRow(IMSession session, boolean includeSort) throws IOException {
		FieldManager	fm = m_descriptor.getFieldManager();
		String		name = Helper.htmlEncode(fm.getHeaderName(m_field));
		// For managers other than IMBaseFieldManager every field counts as sortable, and the same
		// holds for filtering below.
		if (!includeSort || !m_descriptor.isSortable()
			|| (fm instanceof IMBaseFieldManager && !((IMBaseFieldManager)fm).isSortable(m_field))) {
			session.out.println("<TH nowrap>" + name + "</TH>");
			return;
		}
		// A click sorts ascending, or descending when the table is sorted ascending by it already.
		String[]	sort = m_descriptor.getSort();
		// Only the first sort key gets an arrow; with no sort, nothing is marked.
		String		first = sort != null && sort.length > 0 ? sort[0] : "";
		String		mark = first.equals("a_" + m_field) ? " &uarr;" : first.equals("d_" + m_field) ? " &darr;" : "";
		// For field X, a first sort of a_X gives next = d_X. Any other first sort, d_X included,
		// gives a_X.
		String		next = (first.equals("a_" + m_field) ? "d_" : "a_") + m_field;
		session.out.println("<TH nowrap><A href=\"javascript: location.href=sortParams+'&cSorts="
			+ Helper.URLEncode(next) + "'\">" + name + mark + "</A></TH>");
	}

	public void printSecondRow(IMSession session, boolean includeFilter) throws IOException {
		FieldManager	fm = m_descriptor.getFieldManager();
		Properties	filters = m_descriptor.getFilters();
		String		filter = filters == null ? null : filters.getProperty(m_field);
		boolean		empty = filter == null || filter.length() == 0;
		String		text = empty ? "&nbsp;" : Helper.htmlEncode(filter);
		// An empty filter is shown as "*" so the pop-up link still has something to click.
		if (includeFilter && m_descriptor.isFilterable()
			&& !(fm instanceof IMBaseFieldManager && !((IMBaseFieldManager)fm).isFilterable(m_field)))
			text = "<A href=\"javascript: popUpFilterWin('cField=" + Helper.URLEncode(m_field) + "')\">"
				+ (empty ? "*" : text) + "</A>";
		session.out.println("<TH nowrap>" + text + "</TH>");
	}
}
