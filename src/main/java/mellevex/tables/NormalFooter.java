package mellevex.tables;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

/**
 * Empty footer cell, filling the columns that have no footer.
 */
public class NormalFooter extends Footer {

	public NormalFooter(TableDescriptor descriptor) {
	}

	public void print(JspWriter out) throws IOException {
		// One empty cell spans all of m_colspan's columns.
		out.println("<TD colspan=" + m_colspan + ">&nbsp;</TD>");
	}
}
