package mellevex.tables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.JSHelper;

import java.io.IOException;

/**
 * "Sort" button opening the sort pop-up (page "Sort" of the table properties) with the sort
 * depth as its number of rows. Its presence makes the Table generate popUpSortWin.
 */
public class SortsTopCell extends TopCell {

	TableDescriptor	m_descriptor;

	public SortsTopCell(TableDescriptor descriptor) {
		super(descriptor.getTableProperties(), null);
		m_descriptor = descriptor;
	}

	public void printContent(IMSession session) throws IOException, IMException {
		// The sort depth goes both into the URL and into the second argument of popUpSortWin.
		int	rows = m_descriptor.getSortDepth();
		// Depth 3 gives "/cases/sort.jsp?cSortDepth=3&cIndexPage=...". The script appends cContext
		// from pageContext at click time.
		String	url = m_tableProperties.getPage("Sort") + "?cSortDepth=" + rows
			+ "&cIndexPage=" + Helper.URLEncode(m_descriptor.getIndexPage());
		session.out.print(JSHelper.getJsButtonLink(session,
			"popUpSortWin('" + url + "&cContext='+pageContext," + rows + ")", "sort", 0, 0, "Sort"));
	}
}
