package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;

/**
 * Header of the check-box ("batch") column. Its presence makes the Table open the form Batch
 * and generate Select_(), which the links here call to check or uncheck all rows.
 */
public class BatchHeader extends Header {

	public void printFirstRow(IMSession session, boolean includeSort) throws IOException {
		session.out.println("<TH nowrap><A href=\"javascript: Select_(true)\">All</A>"
			+ " <A href=\"javascript: Select_(false)\">None</A></TH>");
	}

	public void printSecondRow(IMSession session, boolean includeFilter) throws IOException {
		// This empty cell keeps the filter row lined up with the other columns.
		session.out.println("<TH>&nbsp;</TH>");
	}
}
