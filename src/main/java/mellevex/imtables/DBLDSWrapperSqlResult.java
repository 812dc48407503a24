/*
 * Builds SQL that lists records of a data source's main table joined with its parent tables, and
 * loads all values of a single record. The constructor rejects unknown field IDs in the
 * descriptor's fields, filters and sort keys. createQuery collects the needed tables into
 * depth-ordered sets through addTable while it assembles the ORDER BY and WHERE parts, and
 * subclasses turn those sets into the select list and FROM clause. The select query joins every
 * collected table, while the count query joins only those that filters and restrictions need.
 * fillRecord runs its own query for one record ID and stores each field's distinct values in
 * m_actRecord.
 */
package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.imsession.IMEnv;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.lists.GenericUserList;
import mellevex.tables.SQLResult;
import mellevex.tables.TableDescriptor;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * An SQLResult that reads a (possibly joined) table
 * 
 */
public abstract class DBLDSWrapperSqlResult extends SQLResult {
	/**
	 * Extra WHERE conditions keyed by table name, each starting with " AND" so it can be appended
	 * to an assembled clause; they are applied only to tables that appear in a query's table set.
	 */
	private static final Map<String,String> HIDDENFILTERS = new HashMap<String,String>();
	static {
		HIDDENFILTERS.put("SchedulerProcedure", " AND "+IMBaseFieldManager.staticGetDbName("0HBL")+" = 'no'");
		HIDDENFILTERS.put("SchedulerDeviceProcedure", " AND ( "+IMBaseFieldManager.staticGetDbName("0EBL")+" = 'no' OR "+IMBaseFieldManager.staticGetDbName("0EID")+" is NULL )");
	}

	/**
	 * Returns null for a table with no hidden filter, unlike the static
	 * createHideInternalWhereClause, which returns an empty string.
	 */
	public static String getHiddenFilter(String tablename) {
		return HIDDENFILTERS.get(tablename);
	}


	/**
	 * The table descriptor
	 */
	protected TableDescriptor m_tDesc;
	/**
	 * Set once in the constructor; they decide whether createQuery appends the hidden-filter and
	 * deleted-flag conditions.
	 */
	protected final boolean m_hideInternalRecords;
	protected final boolean m_hideDeletedRecords;

	/**
	 * The datasource
	 */
	protected DBLayoutDataSource m_dataSource;

	/**
	 * The database name of the field holding the main object ID 
	 */
	protected String m_mainIDFieldDB;
	
	/**
	 * The ID of the field holding the main object ID 
	 */
	protected String m_mainIDFieldID; 

	
	/**
	 * Map mapping fieldnames (in UI form) to an array of values (list if multiple in table)
	 */
	protected Map<String,String[]> m_actRecord;
	
	/**
	 * An optional string array with additional fields to read
	 */
	protected String[] m_requiredFields;
	
	/**
	 * Additional whereClauses and the tables that belong to them
	 */
	protected String m_addToWhereClause;
	/**
	 * Tables that the extra where clause refers to; createQuery joins them into both table sets so
	 * that the clause's columns resolve.
	 */
	protected Set<String> m_addToWhereClauseTables;

	/**
	 * If true, the main ID field is not added to the requested field set
	 * (default is false)
	 */
	private boolean m_bSkipMainIDField;
	
	/**
	 * Only createFullSelectClause reads this flag, so it affects fillRecord's query but not
	 * createQuery's.
	 */
	public void setSkipMainIDField(boolean m_bSkipMainIDField) {
		this.m_bSkipMainIDField = m_bSkipMainIDField;
	}

	private boolean m_bIgnoreGlobalRestriction = false;
	/**
	 * Makes createQuery skip the per-list access file restriction; it must be called before the
	 * query is built.
	 */
	public void ignoreGlobalRestriction() {
		m_bIgnoreGlobalRestriction = true;
	}

    /**
     * Set only for worklist parameters on the SchedulerOrder main table; when set, matching
     * priority rows are put first in the ORDER BY.
     */
    private boolean m_priorityFirst = false;

	/**
	 * Create a new DBLDSWrapperSqlResult reading the context given by <b>tDesc</b>.
	 * @param tDesc The table descriptor defining the context to read and the requested data
	 * @param dataSource The DBLayoutDataSource containing all additional data like the hierarchical connection
	 * 
	 * @throws IMException if a field of the context is unknown
	 */
	public DBLDSWrapperSqlResult(TableDescriptor tDesc, DBLayoutDataSource dataSource) throws IMException {
		this(tDesc, dataSource, true, true);
	}
	
	/**
	 * Every field, filter key and sort field is checked before any state is set, so an unknown ID
	 * fails construction early with a message that points back to the list page.
	 */
	public DBLDSWrapperSqlResult(TableDescriptor tDesc, DBLayoutDataSource dataSource, boolean hideInternalRecords, boolean hideDeletedRecords) throws IMException {
		super(IMFieldManager.DEFAULTFIELDMANAGER, tDesc.getTableParams(), null);
		
	    Set<String> fieldsOrFiltersOrSortFields = new HashSet<String>();
		//add the fields of the table descriptor
	    fieldsOrFiltersOrSortFields.addAll(Arrays.asList(tDesc.getFields()));

		//add the field names of the filters
	    fieldsOrFiltersOrSortFields.addAll(Arrays.asList(tDesc.getFilters().keySet().toArray(new String[0])));

		//add the fields used for sorting
		String[] sort = tDesc.getSort();
		for (int j=0; sort!=null && j<sort.length; j++) {
			String field=sort[j];
			// Keeps only the last four characters and drops the direction prefix; createQuery
			// instead strips the first two, so both assume a two-character prefix on a
			// four-character ID.
			fieldsOrFiltersOrSortFields.add(field.substring(field.length()-4,field.length()));
		}
		
		for(String fieldPart : fieldsOrFiltersOrSortFields ) {
			if (IMBaseFieldManager.staticGetUiName(fieldPart) == null) {
				//ask if a listType is attached
				String extraRequest = "";
				try {
					// Any failure while looking up the list type is swallowed, and the error link
					// then simply has no query string.
					extraRequest = "?cListType="+dataSource.getSession().imRequest.getListDescriptor().getListType();
				}
				catch( Throwable th ) {}
				throw new IMGeneralException(
						"Unknown field in context: "+fieldPart
						+" most likely you tried to open an old list that references a field that no longer exists in the database.<br>"
						+" If this is the case, please delete and re-create this list."
						,null,null,"/cases/lists.jsp"+extraRequest
						);
			}
		}
		
		
		m_hideInternalRecords = hideInternalRecords;
		m_hideDeletedRecords = hideDeletedRecords; 
		m_tDesc = tDesc;
		
		m_dataSource = dataSource;
		
		// The main ID field comes from the data source's main table, not from the descriptor; its
		// DB name may be a comma-separated column list, which fillRecord handles separately.
		m_mainIDFieldID=m_dataSource.getIDField(m_dataSource.getMainTable()).m_sfieldID;
		m_mainIDFieldDB=IMFieldManager.staticGetDbName(m_mainIDFieldID);

		m_actRecord=new HashMap<String,String[]>();
		m_addToWhereClause=null;
		if(tDesc.getTableParams() instanceof WorklistTableParams && "SchedulerOrder".equals(m_dataSource.getMainTable())){
		    m_priorityFirst = ((WorklistTableParams)tDesc.getTableParams()).isPriorityFirst();
        }
	}
	public DBLDSWrapperSqlResult(TableDescriptor tDesc, DBLayoutDataSource dataSource, boolean hideDeletedRecords) throws IMException {
		this(tDesc, dataSource, true, hideDeletedRecords);
	}

	public void setRequiredFields(String[] requiredFields) {
		m_requiredFields=requiredFields;
	}
	
	/**
	 * Add a table with all its parent tables to a multidimensional set.
	 * @param allTables the multidimensional set all tables have to be added to
	 * @param table the table
	 */
	protected void addTable(List<Set<String>> allTables, String table) {
		// Builds the chain root-first by walking getParentOf, then places each ancestor at its
		// depth index. Example: with REC->STD->SYUI, adding SYUI gives the path [REC, STD, SYUI]
		// and puts REC in set 0, STD in set 1 and SYUI in set 2; the sets absorb duplicates.
		List<String> path = new ArrayList<String>();
		path.add(table);
		while (null!=(table=m_dataSource.getParentOf(table))) {
			path.add(0,table);
		}
		// Grows the outer list only as deep as this path, so sets created for earlier, deeper
		// paths are kept.
		for (int i=allTables.size(); i<path.size(); i++) {
			allTables.add(new HashSet<String>());
		}
		for (int i=0; i<path.size(); i++) {
			allTables.get(i).add(path.get(i));
		}		
	}
	
	private String getCalcSelClausePart(String colid)
	{
		// A calculated field is selected as its SQL expression aliased to its DB name, so the
		// result set can be read by that name.
		return ",("
			   +IMBaseFieldManager.staticGetSqlExpression(colid)
			   +") as "+IMBaseFieldManager.staticGetDbName(colid)
		;
	}
	
	/**
	 * Create the select clause for the select statement, i.e. the part between
	 * "select distinct" and "from". Overwrite this method to add MainTable specific fields.
	 * @param orderedTableSet list of accessed tables in depth order
	 * @return The select clause
	 */
	protected String createSelectClause(List<Set<String>> orderedTableSet) {
		// The default selects only the main ID column or columns; createQuery puts "distinct" in
		// front.
		return m_mainIDFieldDB;
	}


	/**
	 * Create the complete from clause for the select statement.
	 * The from clause may look like the following example:<br>
	 * <code>REC INNER JOIN USR on REC.RECId=USR.RECId</code>
	 * <br>
	 * This means: read only REC joined with USR	 
	 * @param orderedTableSet list of accessed tables in depth order.<br>
	 * For example, having defined the hierarchical link REC->STD->SYUI->SDT,
	 * OrderedTableSet will contain sets like the following:<br>
	 * 1] {REC}<br>2] {STD}<br>3] {SYUI}<br>4] {SDT}<br><br>
	 * the from clause will be something like:<br>
	 * REC INNER JOIN (STD INNER JOIN (SYUI INNER JOIN SDT on SYUI.SYPK=SDT.SYPK) on STD.SUPK=SYUI.SUPK) on REC.RECID=STD.RECID
	 * 
	 * @return The from clause
	 */
	protected abstract String createFromClause(List<Set<String>> orderedTableSet);
	
	/**
	 * The clause is appended verbatim to the WHERE part and must start with " AND", since
	 * createQuery cuts the first four characters off the assembled conditions.
	 */
	public void addToWhereClause(String clause) {
		m_addToWhereClause=clause;
	}
	/** As addToWhereClause(clause), with the values of its "?" in order. */
	public void addToWhereClause(String clause, List<String> params) {
		m_addToWhereClause=clause;
		m_queryParams=params;
	}
	public void addToWhereClauseTables(Set<String> tables) {
		m_addToWhereClauseTables=tables;
	}

	private String expandCalcs(String tmp) {
		// Replaces each calculated field's DB name with its parenthesised SQL expression, so that
		// filters and sorting on calculated fields use the expression instead of a column.
		Set<String> colids = IMBaseFieldManager.getAllCalcFields(m_dataSource.getMainTable());
		for( String colid : colids) {
			String dbname = IMBaseFieldManager.staticGetDbName(colid);
			String sqlexpr = IMBaseFieldManager.staticGetSqlExpression(colid);
			tmp = Helper.replace(tmp,dbname,"("+sqlexpr+")");
		}
		return tmp;
	}

	/**
	 * Create the select query and the count query. The select statement looks like:<br>
	 * <code>select distinct ... from ... where ... order by ... limit ...</code><br>
	 * using createSelectClause, createFromClause and createLimitClause.
	 */
	protected void createQuery()
	{	
		// orderedTableSet feeds the count query and orderedTableSet2 the select query; only the
		// second receives tables needed just for sorting, so the count query joins only what
		// filters and restrictions need.
		List<Set<String>> orderedTableSet = new ArrayList<Set<String>>();
		List<Set<String>> orderedTableSet2 = new ArrayList<Set<String>>();
		addTable(orderedTableSet, m_dataSource.getMainTable());
		addTable(orderedTableSet2, m_dataSource.getMainTable());

		String[] sort=m_tableParams.getSort();
		String order_by="";
        if (m_priorityFirst) {
            String priorityField = m_sqlFilter.getDbName("0ZPY");
            String stateField = m_sqlFilter.getDbName("0ZST");
            String maxClaimState = "100";
            // Under DESC the boolean comparison sorts true before false, so rows with priority 10
            // and state below 100 come ahead of any user sort.
            order_by += ",("+priorityField+"=10 AND "+stateField+"<"+maxClaimState+") DESC";
        }
		if (sort!=null) {
			for(int k=0;k<sort.length;k++) {
				// Strips the two-character direction prefix; "d_" means descending, anything else
				// ascending.
				String colid = sort[k].substring(2);
				String s = IMFieldManager.staticGetDbName(colid);
				if (IMBaseFieldManager.staticIsCalculated(colid))
				{
					s=IMFieldManager.staticGetSqlExpression(colid);
					for(String colid2 : IMBaseFieldManager.staticGetDependingColids(colid))
						addTable(orderedTableSet2, m_dataSource.getTableFor(colid2));															
				} else {
					addTable(orderedTableSet2, m_dataSource.getTableFor(colid));
				}
				String b = sort[k].startsWith("d_")?" DESC":"";
				int oldpos=0, newpos=-1;
				// The comma list of a multi-column field is split so that each column gets the
				// direction, e.g. DB name "A,B" with prefix d_ yields ",A DESC,B DESC". A
				// calculated expression stays whole because its commas belong to the SQL.
				if (!IMBaseFieldManager.staticIsCalculated(colid))
				{
					while(-1!=(newpos = s.indexOf(',',oldpos)))
					{
						order_by+=","+s.substring(oldpos,newpos)+b;
						oldpos=newpos+1;
					}
				}
				order_by+=","+s.substring(oldpos)+b;
			}
		}
		// Removes the leading comma that every part was given.
		if (!"".equals(order_by)) order_by=" ORDER BY "+order_by.substring(",".length());

		Properties filters = m_tableParams.getFilters();				
		StringBuffer where_clause = new StringBuffer("");
		// Each filter joins its field's table into both sets (for a calculated field, the tables
		// of every column it depends on) and adds an AND condition built by the field manager.
		for(Enumeration<?> en = filters.propertyNames(); en.hasMoreElements(); )
		{
			String key = (String)en.nextElement();
			if (IMBaseFieldManager.staticIsCalculated(key))
			{
				for(String colid2 : IMBaseFieldManager.staticGetDependingColids(key))
				{
					String t = m_dataSource.getTableFor(colid2);
					addTable(orderedTableSet2, t);
					addTable(orderedTableSet, t);
				}
			} else {
				String t = m_dataSource.getTableFor(key);
				// If the data source cannot resolve a field's table, building the query stops and
				// the message lists the full table set.
				if (t == null) throw new RuntimeException("could not find table containing field "+key+". Tableset is "+Helper.toString(m_dataSource.getAllTables()));
				addTable(orderedTableSet2, t);
				addTable(orderedTableSet, t);
			}

			String strvalue = filters.getProperty(key);
			where_clause.append(IMBaseFieldManager.DEFAULTFIELDMANAGER.getFilterAndClause(strvalue, key));
		}
		Properties extraFilters = m_tableParams.getExtraFilters();
		if (extraFilters!=null)
		{
			// Extra filters are handled the same way as the user filters above.
			for(Enumeration<?> en = extraFilters.propertyNames(); en.hasMoreElements(); )
			{
				String key = (String)en.nextElement();
				if (IMBaseFieldManager.staticIsCalculated(key))
				{
					for(String colid2 : IMBaseFieldManager.staticGetDependingColids(key))
					{
						String t = m_dataSource.getTableFor(colid2);
						addTable(orderedTableSet2, t);
						addTable(orderedTableSet, t);
					}
				} else {
					String t = m_dataSource.getTableFor(key);
					if (t == null) throw new RuntimeException("could not find table containing field "+key+". Tableset is "+Helper.toString(m_dataSource.getAllTables()));
					addTable(orderedTableSet2, t);
					addTable(orderedTableSet, t);
				}

				String strvalue = extraFilters.getProperty(key);
				where_clause.append(IMBaseFieldManager.DEFAULTFIELDMANAGER.getFilterAndClause(strvalue, key));
			}
		}
			

		//create global restrictions on lists
		int listType = DBLayoutFactory.getListType(m_dataSource.getLayoutType());

		// The access file is named after the list type and the session's registration ID; its
		// conditions go into the WHERE part, and its qf_ keys name the fields whose tables must be
		// joined.
		if (listType != -1 && ! m_bIgnoreGlobalRestriction) {
			String filename = GenericUserList.getListFileName(listType
					,m_dataSource.getSession().regID,".access");
			where_clause.append (IMType.createFilterClause(filename,m_fieldManager));

			IMProperties filters2 = new IMProperties();
			filters2.recRead(filename);
			for (Enumeration<?> e = filters2.keys(); e.hasMoreElements();) {
				String fkey = (String) e.nextElement();
				if (!fkey.startsWith("qf_")) {
					continue;
				}
				String colid = fkey.substring(3);
				if (IMBaseFieldManager.staticIsCalculated(colid)) {
					for (String depending_colid : IMBaseFieldManager.staticGetDependingColids(colid)) {
						Set<String> tables = IMBaseFieldManager.staticGetTableNames(depending_colid);
						// A restriction field must map to exactly one table, otherwise the join
						// target is ambiguous and building the query fails.
						if (tables.size() != 1) {
							throw new RuntimeException(
									"Invalid COLID in global restriction: "+colid+" present in "+tables.size()+" tables."
							);								
						}
						String tablename = tables.iterator().next();
						addTable(orderedTableSet2, tablename);
						addTable(orderedTableSet, tablename);
					}
				} else {
					Set<String> tables = IMBaseFieldManager.staticGetTableNames(colid);
					if (tables.size() != 1) {
						throw new RuntimeException(
								"Invalid COLID in global restriction: "+colid+" present in "+tables.size()+" tables."
						);								
					}
					String tablename = tables.iterator().next();
					addTable(orderedTableSet2, tablename);
					addTable(orderedTableSet, tablename);
				}

			}
		}

		// These run after the filters and restrictions, so they see every table collected up to
		// this point.
		if(m_hideInternalRecords){
			String internalClause = createHideInternalWhereClause(orderedTableSet2, orderedTableSet);
			if(internalClause.length()>0) where_clause.append(internalClause);
		}
		
		if(m_hideDeletedRecords){
			String deletedClause = createHideDeletedWhereClause(orderedTableSet2, orderedTableSet);
			if(deletedClause.length() > 0) where_clause.append(deletedClause);
		}
		
		if(m_addToWhereClause!=null && !m_addToWhereClause.equals("")) where_clause.append(m_addToWhereClause);
		
		if(m_addToWhereClauseTables != null){
			for(Iterator<String> it = m_addToWhereClauseTables.iterator(); it.hasNext();){
				String curT = it.next();
				addTable(orderedTableSet2, curT);
				addTable(orderedTableSet, curT);
			}
		}
		
		// strip the leading " AND"
		if (where_clause.length()>0) {
			// Every appended condition begins with " AND"; dropping four characters makes the
			// first one start the WHERE clause, e.g. " AND x=1 AND y=2" becomes " WHERE x=1 AND
			// y=2".
			where_clause = new StringBuffer(" WHERE"+where_clause.substring(4));
		}
		String limit_clause = createLimitClause();
		
		// createSelectClause runs before createFromClause, so tables that a subclass adds to the
		// set while building the select list are joined as well.
		String select_clause = "distinct "+createSelectClause(orderedTableSet2);
		
		m_selectQuery = "select "+ select_clause +" from "+ createFromClause(orderedTableSet2)
		+ expandCalcs(where_clause+order_by)
		+ limit_clause;		       
		// The count uses the smaller table set and no ORDER BY or limit, and counts distinct main
		// IDs.
		m_countQuery =  "select count(distinct "+m_mainIDFieldDB+") as NUMOFREC from "+ createFromClause(orderedTableSet)
		+ expandCalcs(where_clause.toString());
		
		Helper.DEBUG("NatSQL:createQuery", "select query=" + m_selectQuery);
		Helper.DEBUG("NatSQL:createQuery", "count query=" + m_countQuery);
	}
	/**
	 * Collects every table in the select set; for each one with a hidden filter it appends the
	 * filter and joins that table into the count set, which may not have it yet.
	 */
	String createHideInternalWhereClause(List<Set<String>> orderedTableSet2, List<Set<String>> orderedTableSet) {
		StringBuffer where_clause = new StringBuffer("");
		Set<String> tables = new HashSet<String>();
		for (int i=0; i<orderedTableSet2.size(); i++) {
			tables.addAll(orderedTableSet2.get(i));
		}
		for (String table : tables) {
			String filter = HIDDENFILTERS.get(table);
			if (filter != null) {
				addTable(orderedTableSet, table);
				where_clause.append(filter);
			}
		}
	    return where_clause.toString();
	}

	public static String createHideInternalWhereClause(String tablename) {
		String filter = HIDDENFILTERS.get(tablename);
		if (filter != null) {
			return filter; 
		}
		return "";
	}


	
	/**
	 * Deletable tables have a column named after the table with the suffix _D, and only rows where
	 * it is 'no' pass; a null table name gives an empty string.
	 */
	public static String createHideDeletedWhereClause(String tablename) {
		if(tablename == null) return "";
		if(IMBaseFieldManager.DELETABLETABLES.contains(tablename))    	
			return " AND "+tablename+"_D = 'no'";
		else 
			return "";
	}
	

	/**
	 * Walks from the main table up through its parents only, so deletable tables reached only
	 * through filters or sorting are not checked here; each table it checks is joined into both
	 * sets.
	 */
	protected String createHideDeletedWhereClause(List<Set<String>> orderedTableSet2, List<Set<String>> orderedTableSet) {
		StringBuffer where_clause = new StringBuffer("");
		String curTable; 
		for(curTable = m_dataSource.getMainTable(); curTable != null; curTable = m_dataSource.getParentOf(curTable)){
			if(IMBaseFieldManager.DELETABLETABLES.contains(curTable)){
				where_clause.append(" AND "+curTable+"_D = 'no'");		
				addTable(orderedTableSet, curTable);
				addTable(orderedTableSet2, curTable);
			}
		}
	    return where_clause.toString();
	}

	/**
	 * Reaches SQLResult's own lookup and bypasses the override below, which reads the per-field
	 * value arrays.
	 */
	protected String getSuperFieldValue(String key, String def){
		return super.getFieldValue(key, def);
	}
	
	/**
	 * Returns the first of possibly several values, or def when the field has none.
	 */
	protected String getFieldValue(String key, String def) {
		String[] values = getFieldValues(key);
		if(values == null || values.length == 0) return def;
		return values[0];
	}
		
	protected abstract String[] getFieldValues (String key);
	
	
	protected boolean nextRow() {
		return super.nextRow();
	}
	
	//////
	///// begin UserList stuff

	public String[] getIDFields() {
		return new String[] { m_dataSource.getIDField().m_sfieldID};
	}

	/**
	 * Loads all requested values of one record into m_actRecord and replaces whatever it held.
	 * Each field ends up with an array of its distinct values in result order; a field with no
	 * values, or whose DB name is unknown, gets an empty array. If the statement cannot be
	 * prepared or run, the map stays empty and the error is only logged.
	 */
	protected void fillRecord(String recID, boolean bFullyQualified) {

		List<Set<String>> orderedTableSet2 = new ArrayList<Set<String>>();
		addTable(orderedTableSet2, m_dataSource.getTableFor(m_mainIDFieldID));
		
		String where_clause = "";
		String boundID = null;
		// A single-column ID is bound as a parameter; for a multi-column ID the field manager
		// builds conditions from recID, and their leading " AND" is replaced by " WHERE".
		if (m_mainIDFieldDB.indexOf(',') == -1) {
			where_clause = " WHERE "+m_mainIDFieldDB + "=?";
			boundID = recID;
		} else {
			where_clause = IMFieldManager.DEFAULTFIELDMANAGER.getFilterAndClause(recID,m_mainIDFieldID);
			where_clause=" WHERE"+where_clause.substring(4);
		}

		// The select list must be built first, because it adds the tables of every selected field
		// to orderedTableSet2 before the FROM clause is generated from it.
		String select_clause = createFullSelectClause(orderedTableSet2, bFullyQualified);
		String from_clause = createFromClause(orderedTableSet2);
		
		// on forking connections only join the non-deleted records of deletable tables
		for( String table : m_dataSource.getAllTables()) {
			if( ! IMBaseFieldManager.DELETABLETABLES.contains(table)) continue;
			String parent=m_dataSource.getParentOf(table);
			if( parent == null) continue;
			if( IMBaseFieldManager.isForkingConnection(parent,table)) {
				String forker = " (select * from "+table+" where "+table+"_D='no') as "+table+" ";
				from_clause = Helper.replace(from_clause, " "+table+" ", forker);				
			}
		}

		String query = "select "+ select_clause +" from "+ from_clause + where_clause;

		Helper.DEBUG("SQL:fillRecord", "query=" + query);
		
		// Values are read for descriptor fields and required fields; the main ID column is
		// selected but read only if it is listed here.
		Set<String> fields = new HashSet<String>();
		fields.addAll(Arrays.asList(m_tDesc.getFields()));
		if(m_requiredFields != null) 
			fields.addAll(Arrays.asList(m_requiredFields));
		
		PreparedStatement ps = null;
		try {
			m_actRecord.clear();//refresh
			Map<String, List<String>> listOfValues=new HashMap<String, List<String>>();//for each tag one list of values
			
			for(Iterator<String> it=fields.iterator();it.hasNext();)
			{
				listOfValues.put(it.next(), new ArrayList<String>());
			}
			
			ps = IMEnv.getDB().prepareStatement(query);
			if (boundID != null) ps.setString(1, boundID);
			ResultSet rs = ps.executeQuery();
			try {
				while( rs.next()) {
					for(Iterator<String> it=fields.iterator();it.hasNext();)
					{
						String tag=it.next();
						
						// Calculated fields are aliased without a table prefix, so they are read
						// by plain name even in fully qualified mode.
						boolean useTableDotColumn = bFullyQualified && ! IMBaseFieldManager
																	.staticIsCalculated(tag);
						String value=null;
						String tagDbName = m_sqlFilter.getDbName(tag);
						String table = m_dataSource.getTableFor(tag);
						if (tagDbName != null) {
							// multi-column fields are joined with "_"
							StringTokenizer stk = new StringTokenizer(tagDbName,",");
							String vals = "";
							while (stk.hasMoreTokens()) {
								String dbName = stk.nextToken(); 
								String val=rs.getString((useTableDotColumn ? table+"." : "")+dbName); 
								if (val == null) val="";
								vals += "_"+val;
							}
							if (vals.length()>0) vals=vals.substring(1);
							value=vals;
						}
						
						// Joined rows repeat a value many times, and only its first occurrence is
						// kept.
						if((value!=null) && !listOfValues.get(tag).contains(value))
						{
							listOfValues.get(tag).add(value);
						}

					}
				}
			} catch( Throwable th) {
				Helper.DEBUG("SQL:fillRecord",Helper.throwable2String(th));
			}
			for(Iterator<String> it=fields.iterator();it.hasNext();)
			{
				String tag=it.next();
				m_actRecord.put(tag, listOfValues.get(tag).toArray(new String[0]));
			}
		}catch( SQLException x) {
			Helper.DEBUG("SQL:fillRecord",Helper.throwable2String(x));
		} finally {
			try {
				if (ps != null) ps.close(); // closes its result set too
			} catch( SQLException x) {
				Helper.DEBUG("SQL:fillRecord",Helper.throwable2String(x));
			}
		}
	}
	
	/**
	 * Selects each descriptor field, the main ID unless skipped, and the required fields, and
	 * joins their tables into orderedTableSet2. With bFullyQualified every column of a possibly
	 * multi-column DB name gets the table prefix, e.g. ",A,B" for table T becomes ",T.A,T.B". At
	 * least one field must remain, since the leading comma is cut from the result.
	 */
	public String createFullSelectClause(List<Set<String>> orderedTableSet2, boolean bFullyQualified)
	{
		String[] fields =m_tDesc.getFields();
		Set<String> fields2 = new HashSet<String>();
		if(fields != null && fields.length > 0){
			fields2.addAll(Arrays.asList(fields));
		}
		if(!m_bSkipMainIDField) fields2.add(m_mainIDFieldID);

		if(m_requiredFields != null) 
			fields2.addAll(Arrays.asList(m_requiredFields));
		StringBuffer res = new StringBuffer(""); 
		for(Iterator<String> it = fields2.iterator(); it.hasNext();)
		{
			String fieldName = it.next();
			if (IMBaseFieldManager.staticIsCalculated(fieldName))
			{
				for(String tCol : IMBaseFieldManager.staticGetDependingColids(fieldName)){
					String tTabName = m_dataSource.getTableFor(tCol);
					addTable(orderedTableSet2, tTabName);
				}
				res.append(getCalcSelClausePart(fieldName));
			} else {
				String table =  m_dataSource.getTableFor(fieldName); 
				addTable(orderedTableSet2, table);
				String part=","+IMFieldManager.DEFAULTFIELDMANAGER.getDbName(fieldName);
				if(bFullyQualified) part = Helper.replace(part, ",", ","+table+".");
				res.append(part);
			}
		}
		
		return res.substring(",".length());
	}
	

	
	public String getLayoutType() {
		return m_dataSource.getLayoutType();
	}
}
