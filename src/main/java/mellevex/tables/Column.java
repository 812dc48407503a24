package mellevex.tables;

/**
 * One column of a Table: its header, its cell and its footer.
 */
public class Column {

	Header	m_header;
	Cell	m_cell;
	Footer	m_footer;	//null: no footer
	/**
	 * The constructor leaves m_footer null, so getFooter returns null until code in this package
	 * sets it.
	 */
	String	m_fieldId;

	/**
	 * @param header header of the column
	 * @param cell cell printing the column's value in each row
	 * @param fieldId field (COLID) or name of the column
	 */
	public Column(Header header, Cell cell, String fieldId) {
		m_header = header;
		m_cell = cell;
		m_fieldId = fieldId;
	}

	public Header getHeader() { return m_header; }
	public Cell getCell() { return m_cell; }

	/** Footer of the column, or null. */
	public Footer getFooter() { return m_footer; }
}
