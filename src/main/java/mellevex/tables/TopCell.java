package mellevex.tables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;

import java.io.IOException;
import java.util.Properties;

/**
 * Control in the title row above a table (e.g. a button), printed in its own cell.
 */
public abstract class TopCell {

	protected TableProperties	m_tableProperties;
	protected Properties		m_textProps;	//texts of the control, may be null

	public TopCell(TableProperties tableProperties, Properties textProps) {
		m_tableProperties = tableProperties;
		m_textProps = textProps;
	}

	/** Prints the cell: a TD holding printContent's output. */
	public void print(IMSession session) throws IOException, IMException {
		// nowrap keeps the control on one line.
		session.out.print("<TD nowrap>");
		printContent(session);
		session.out.println("</TD>");
	}

	/** Prints the control. */
	public abstract void printContent(IMSession session) throws IOException, IMException;

	/** Ends the current cell with a narrow empty cell and starts a new one. */
	public void printSeparatorTD(IMSession session) throws IOException {
		// Meant for use inside printContent, where print has already opened a TD. It splits that
		// cell in two with a 4-pixel gap.
		session.out.println("</TD><TD width=4>&nbsp;</TD><TD nowrap>");
	}
}
