package mellevex.tables;

import mellevex.imsession.IMSession;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * What a Table shows and how: the table params (fields, sorts, filters, page), the result, the
 * field manager, the properties, the top cells and extra columns, and the table's controls.
 * <P>
 * Request parameters read here (the others come through the TableParams):
 * <UL>
 * <LI>cRefr - auto refresh in seconds (0 = off), when the table has a refresh control</LI>
 * <LI>id_&lt;rowID&gt; - rows to send again: their presence makes the request an AJAX update</LI>
 * </UL>
 */
public class TableDescriptor {

	/** Default choices of the refresh control ("seconds=title"). */
	static final String[] REFRESH_SETTINGS = {
		"0=Off", "30=30 sec", "60=1 min", "120=2 min", "300=5 min", "600=10 min" };

	/** Extra attributes of the Batch form tag (e.g. " method=post action=..."). */
	public String formParams = "";

	IMSession	m_session;	//request of the page, null for a table not shown
	boolean		m_filterable;
	boolean		m_sortable;
	boolean		m_pageing;
	boolean		m_refresh;
	/**
	 * The sort pop-up offers three levels unless setSortDepth changes it.
	 */
	int		m_sortDepth = 3;
	TableParams	m_tableParams;
	FieldManager	m_fieldManager;
	Result		m_result;
	TableProperties	m_tableProperties;
	TopCell[]	m_topCells;
	Hashtable	m_extraColumns;
	Column		m_extFirstCol;

	/** A descriptor outside a page: no request, no controls. */
	public TableDescriptor() {
	}

	/**
	 * @param session session of the page showing the table (null: no request state)
	 * @param filterable columns get filter links
	 * @param sortable columns get sort links
	 * @param pageing the table is shown page by page
	 * @param refresh the table has an auto refresh control (cRefr)
	 */
	public TableDescriptor(IMSession session, boolean filterable, boolean sortable,
		boolean pageing, boolean refresh) {
		m_session = session;
		m_filterable = filterable;
		m_sortable = sortable;
		m_pageing = pageing;
		m_refresh = refresh;
	}

	public void setTableParams(TableParams params) { m_tableParams = params; }
	public TableParams getTableParams() { return m_tableParams; }

	public void setFieldManager(FieldManager fm) { m_fieldManager = fm; }
	public FieldManager getFieldManager() { return m_fieldManager; }

	/** The result must be made with this descriptor, then set here. */
	public void setResult(Result result) { m_result = result; }
	public Result getResult() { return m_result; }

	public void setTableProperties(TableProperties props) { m_tableProperties = props; }

	/** The table properties; default ones when none were set. */
	public TableProperties getTableProperties() {
		// Made on first use and kept, so later calls return the same instance and changes to it
		// stay.
		if (m_tableProperties == null)
			m_tableProperties = new TableProperties();
		return m_tableProperties;
	}

	/** Number of sort levels offered by the sort pop-up. */
	public void setSortDepth(int depth) { m_sortDepth = depth; }
	public int getSortDepth() { return m_sortDepth; }

	/** Controls printed in the title row (may be null). */
	public void setTopCells(TopCell[] cells) { m_topCells = cells; }
	public TopCell[] getTopCells() { return m_topCells; }

	/**
	 * Adds a column after the field columns; the key "_FIRST" puts it in front of them.
	 */
	public void addExtraColumn(String key, Column column) {
		// Made on the first add, so getExtraColumns returns null until then. A second column under
		// the same key replaces the first.
		if (m_extraColumns == null)
			m_extraColumns = new Hashtable();
		m_extraColumns.put(key, column);
	}

	/** Extra columns (key -&gt; Column), or null. */
	public Hashtable getExtraColumns() { return m_extraColumns; }

	/** Column used in the data rows in place of the "_FIRST" extra column, or null. */
	public void setExtFirstCol(Column column) { m_extFirstCol = column; }
	public Column getExtFirstCol() { return m_extFirstCol; }

	public boolean isFilterable() { return m_filterable; }
	public boolean isSortable() { return m_sortable; }

	/** Requested fields (COLIDs) of the table params. */
	public String[] getFields() { return m_tableParams.getFields(); }

	/** Filters of the table params: COLID -&gt; filter string. */
	public Properties getFilters() { return m_tableParams.getFilters(); }

	/** Sorts of the table params ("a_COLID" / "d_COLID"), or null. */
	public String[] getSort() { return m_tableParams.getSort(); }

	/** True when the table is shown page by page with a page size above 0. */
	public boolean hasPageing() { return m_pageing && getPageSize() > 0; }
	public int getPage() { return m_tableParams.getPage(); }
	public int getPageSize() { return m_tableParams.getPageSize(); }

	/** URL of the page showing the table (the current request's). */
	public String getIndexPage() {
		// A descriptor with no session gives "".
		return m_session == null ? "" : m_session.request.getRequestURI();
	}

	public boolean hasRefresh() { return m_refresh; }

	/** Auto refresh in seconds (request parameter cRefr); 0 = none. */
	public int getRefresh() {
		// Without a refresh control, a session or a parsed request, there is no auto refresh.
		if (!m_refresh || m_session == null || m_session.imRequest == null)
			return 0;
		try {
			// " 60 " gives 60, "-5" gives 0, and "abc" gives 0.
			return Math.max(0, Integer.parseInt(m_session.imRequest.getVal("cRefr", "0").trim()));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Choices of the refresh control, "seconds=title". */
	public String[] getRefreshSettings() { return REFRESH_SETTINGS; }

	/**
	 * True when the rows carry their IDs for AJAX updates: the browser loads the update script
	 * (see Table.printUpdateScript) and the result has row IDs.
	 */
	public boolean isUpdatable() {
		// Row IDs are used only when there is a session that is not Netscape and a result that has
		// ID fields.
		return m_session != null && !m_session.isNetscape()
			&& m_result != null && m_result.getIDFields() != null;
	}

	/** True when the request asks for rows again (AJAX update): it has "id_" parameters. */
	public boolean isUpdating() {
		if (m_session == null)
			return false;
		// Any parameter whose name starts with "id_" counts, whatever its value.
		for (Enumeration e = m_session.request.getParameterNames(); e.hasMoreElements();) {
			if (((String)e.nextElement()).startsWith("id_"))
				return true;
		}
		return false;
	}
}
