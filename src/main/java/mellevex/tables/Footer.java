package mellevex.tables;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

/**
 * Footer cell of a table column.
 */
public abstract class Footer {

	/**
	 * One column unless setColspan widens it.
	 */
	protected int	m_colspan = 1;

	public void setColspan(int colspan) { m_colspan = colspan; }

	/** Prints the footer cell (m_colspan columns wide). */
	public abstract void print(JspWriter out) throws IOException;
}
