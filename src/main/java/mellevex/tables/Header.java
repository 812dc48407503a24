package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;

/**
 * Header of a table column: a cell in each of the two header rows.
 */
public abstract class Header {

	/** Prints the cell of the first header row (the title).
	 * @param includeSort whether the title may be a sort link
	 */
	public abstract void printFirstRow(IMSession session, boolean includeSort) throws IOException;

	/** Prints the cell of the second header row (the filter).
	 * @param includeFilter whether the filter may be a link to the filter pop-up
	 */
	public abstract void printSecondRow(IMSession session, boolean includeFilter) throws IOException;
}
