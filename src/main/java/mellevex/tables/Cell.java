package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;

/**
 * Cell of a table column: prints the column's content for a row. Each cell is given the id
 * "c&lt;row&gt;_&lt;column offset&gt;", which the AJAX update (printAJAX) sends again.
 */
public abstract class Cell {

	/** Row style bits (see getStyle). */
	public static final int	STYLE_EXPANDED = 1;	//the table shows expanded rows
	/**
	 * The bits are powers of two so that getStyle can OR them together.
	 */
	public static final int	STYLE_CHILD = 2;	//a prior row under its parent row
	public static final int	STYLE_LAST = 4;		//last row of its group

	/** Number of table columns the cell spans. */
	public int getColspan() {
		return 1;
	}

	/** HTML content of the cell for the row res. */
	public abstract String getContent(IMSession session, Result res) throws IOException;

	/** Prints the cell as a TD.
	 * @param row the row, at its current position
	 * @param parent parent row of an expanded row, or null
	 * @param rowStyle style bits from getStyle
	 * @param colOffset table column the cell starts at
	 * @param rowNum number of the table row
	 */
	public void print(IMSession session, Result row, Result parent, int rowStyle, int colOffset,
		int rowNum) throws IOException {
		// GroupEnd is added only in expanded tables: style 5 gives "DataCell GroupEnd", style 7
		// "ChildCell GroupEnd".
		String	cls = (rowStyle & STYLE_CHILD) != 0 ? "ChildCell" : "DataCell";
		if ((rowStyle & STYLE_EXPANDED) != 0 && (rowStyle & STYLE_LAST) != 0)
			cls += " GroupEnd";
		// The id, for example "c3_2", must match the one printAJAX sends, or the update finds no
		// cell.
		session.out.println("<TD id=\"c" + rowNum + "_" + colOffset + "\" class=\"" + cls + "\""
			+ (getColspan() > 1 ? " colspan=" + getColspan() : "") + ">"
			+ nonEmpty(getContent(session, row)) + "</TD>");
	}

	/** Prints the cell's new content for an AJAX update, as a DIV with the id of its TD.
	 * @param row the row, or null to blank the cell (the row is gone)
	 */
	public void printAJAX(IMSession session, Result row, Result parent, int colOffset, int rowNum)
		throws IOException {
		// A null row blanks the cell without calling getContent.
		session.out.println("<DIV id=\"c" + rowNum + "_" + colOffset + "\">"
			+ (row == null ? "&nbsp;" : nonEmpty(getContent(session, row))) + "</DIV>");
	}

	/** Style bits of a data row.
	 * @param expandedTable the table shows expanded rows
	 * @param childRow the row is an expanded (prior) row
	 * @param unused always false
	 * @param last the row is the last child, or a parent without children
	 */
	public static int getStyle(boolean expandedTable, boolean childRow, boolean unused, boolean last) {
		// The third argument is ignored.
		return (expandedTable ? STYLE_EXPANDED : 0) | (childRow ? STYLE_CHILD : 0)
			| (last ? STYLE_LAST : 0);
	}

	private static String nonEmpty(String html) {
		// Null or empty content becomes &nbsp;, so no cell is printed empty.
		return html == null || html.length() == 0 ? "&nbsp;" : html;
	}
}
