/*
 * Serves a form or report layout with field values from a tree of joined database tables, one node
 * per table, with the main table at the root. The root owns the main-table name, the optional
 * DBLDSEntry and any unsaved form values, while the join-table map and the field-to-table cache
 * are one shared instance across the whole tree. Without an entry, each child node lazily reloads
 * its rows with SQL, matching its join column against the parent's current value whenever the
 * parent's repeat pointer moves. With an entry set, every node reads from the entry's record tree
 * instead, and no query is made. Values are always read through the node of the field's table, and
 * changes go back to the database through applyFormData.
 */
package mellevex.layout.datasource;

import mellevex.exception.IMException;
import mellevex.expression.IMExpressionContextDBLDS;
import mellevex.expression.IMExpressionEvaluator;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.DBLDSWrapperNatSqlResult;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.IMFieldManager;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.lists.ListDescriptor;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.types.IMType;
import mellevex.types.number.IMTypeNumber;
import mellevex.util.Helper;
import mellevex.util.IMStringTokenizer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This is a layout datasource which retrieves the values in the dataset
 * directly from the database. 
 * The initial row ID for the dataset is given to the constructor.
 */

public class DBLayoutDataSource implements LayoutDataSource
{
	/**
	 * Load state of a node's rows: NOT_VALIDATED means they must be reloaded before use.
	 * SINGLE_VALIDATED means they match the parent's current join value. MULTI_VALIDATED means
	 * they match all the parent's values (getAllValues0).
	 */
	private static final int NOT_VALIDATED = 0;
	private static final int SINGLE_VALIDATED = 1;
	private static final int MULTI_VALIDATED = 2;

    /**
     * The session is kept only to pass on to child nodes and to getSession; the database
     * connection itself comes from IMEnv.
     */
    private final IMSession m_is;
	/**
	 * Set only on the root; getMainTable falls back to the root's own table when this is null or
	 * empty.
	 */
	private String m_mainTable;
	/**
	 * Loaded rows, each mapping a DB column name to its string value; columns that were SQL NULL
	 * are left out, so getProperty returns the default for them.
	 */
	private List<Properties> m_rows;
    /**
     * Only the root's value counts; getEntry always asks the root, so setting it switches every
     * node to record mode.
     */
    private DBLDSEntry m_dbldsEntry;
    /**
     * In record mode, this is the record under the node's repeat pointer: the root record at the
     * root, or the child record picked from the parent's current record. It is null when no such
     * child exists.
     */
    private DBLDSRecord m_currentRec;
	/**
	 * Index into m_rows in database mode, or into the parent record's child list for this table in
	 * record mode; values past the end read as null.
	 */
	private int m_irowPointer;
	private String m_table;
	/**
	 * ID column of this node's table. Its current value keys form values and non-editable field
	 * instances.
	 */
	private FieldPointer m_idField;
	/**
	 * Column of this table matched against the parent's values when child rows load; on the root
	 * it is the ID field, so rows load by ID.
	 */
	private FieldPointer m_joinField;
	private int m_validated = NOT_VALIDATED;
	private boolean m_isEditable = true;

    /**
     * Direct children of this node, keyed by table name; invalidateChildren and toString walk only
     * these.
     */
    private Map<String, DBLayoutDataSource> ownJoinTables;
    /**
     * All tables joined anywhere in the tree, mapped to their nodes. Every node holds the root's
     * map, so a table name resolves from any node and may appear only once in the tree.
     */
    private Map<String, DBLayoutDataSource> allJoinTables;

    private DBLayoutDataSource m_parent;
    /**
     * Cache from field ID to the joined table that supplies it, shared by the whole tree through
     * the constructor.
     */
    private Properties m_fieldsMap;
    
    private String m_layoutType = null;

    /**
     * Holds field instances (field plus row ID) locked for editing; isNonEditable checks the set
     * of the node it is called on, so entries must be added on that same node.
     */
    private final Set<FieldInstancePointer> m_nonEditableFields = new HashSet<FieldInstancePointer>();

    /** the values of a form not saved yet (field instance -> value), shown instead of the stored ones */
    private Map<FieldInstancePointer, String> m_formValues = null;

    /**
     * Follows parent links up to the node with no parent.
     */
    protected DBLayoutDataSource getRoot()
    {
        if (m_parent == null) return this; else return m_parent.getRoot();
    }

    /**
     * Answers from the root's shared map. The returned key set is a live view, so later joins show
     * up in it.
     */
    public Set<String> getAllTables()
    {
        if( m_parent != null ) return m_parent.getAllTables();
        return allJoinTables.keySet();
    }

    public DBLDSEntry getEntry()
    {
        if( m_parent != null ) return m_parent.getEntry();
        return m_dbldsEntry;
    }

    public void setLayoutType( String lt )
    {
        m_layoutType = lt;
    }

    public  String  getLayoutType()
    {
        return m_layoutType;
    }

    /**
     * Example: with the root on table "orders" and no main table set, this returns "orders" from
     * any node of the tree.
     */
    public String getMainTable()
    {
        if( m_parent != null ) return m_parent.getMainTable();
        if ( m_mainTable != null && m_mainTable.length() > 0 ) return m_mainTable;
        return getTable();
    }

    public void setMainTable( String mainTable )
    {
        if( m_parent != null ) m_parent.setMainTable( mainTable );
        else m_mainTable = mainTable;
    }

    /** Shows the values of a form (field instance -> value) instead of the stored ones. */
    public void setFormValues( Map<FieldInstancePointer, String> values )
    {
        getRoot().m_formValues = values;
    }

    /**
     * Child nodes forward the call, so the entry is stored only at the root. Resetting the root's
     * pointer to 0 then loads the root record and, through invalidateChildren, points each child
     * at its first child record in turn.
     */
    public void setEntry( DBLDSEntry e )
    {
        if( m_parent != null )
        {
            m_parent.setEntry( e );
            return;
        }
        m_dbldsEntry = e;
        setRepeatPointer( 0 );
    }

    /**
     *
     * @param is        IMSession for access to DB and XmlTableDef
     * @param master    calling DBLDS (can be null - then it is a root DataSource - allJoinTables has to be initialized)
     * @param table     - table of the DBLDS
     * @param idField   - ID field of the table (if null, it is taken from XMLtable definition
     * @param rowId     - ID of the row from this table (only in the table from the query)
     */
	public DBLayoutDataSource( IMSession is, DBLayoutDataSource master,
							   String table, String idField, String rowId
	)
	{
        // A node expects its master to share at least one common field with its table, since the
        // join column is taken from the first pair getCommonFields returns (element 1 of that
        // pair); with no common field, get(0) throws.
        m_is = is;
        m_table = table;
        if( idField != null ) m_idField = new FieldPointer( table, idField );
        else
        	 m_idField = new FieldPointer( table, IMBaseFieldManager.staticGetIDField( table ) );

        if( master != null )
        {
			List fields = IMBaseFieldManager.getCommonFields( master.m_table, m_table );
			m_joinField = new FieldPointer( table, ((String[]) fields.get(0))[1] );
        }
		else m_joinField = m_idField;

        m_parent = master;

        ownJoinTables = new HashMap<String, DBLayoutDataSource>();

        if( master == null )
        {
            allJoinTables = new HashMap<String, DBLayoutDataSource>();
            allJoinTables.put( table, this );
        }
        else allJoinTables = master.allJoinTables;

        // Children take the master's cache and map instances rather than copies, so a field
        // resolved or a table joined through one node is visible to all.
        m_fieldsMap = ( master == null ) ? new Properties() : master.m_fieldsMap;

		m_rows = new ArrayList<Properties>();
		m_irowPointer = 0;

        // With a row ID, the node loads that single row by its join column right away; with null,
        // its rows stay empty until validate or setRowID loads them.
        if( rowId != null ) loadData( new String[] { rowId }, false );
    }

    /**
     * All other fields keep their Java defaults (null, 0, false) or declared initializers; m_rows,
     * the join maps and the field cache are not created here.
     */
    protected DBLayoutDataSource( IMSession is )
    {
        m_is = is;
    }

    /**
     *  Constructor wich joins all the specified table (if possible)
     *
     * @param is
     * @param master
     * @param tables
     * @param idField
     * @param rowId
     */
    public DBLayoutDataSource( IMSession is, DBLayoutDataSource master,
                               List<String> tables, String idField, String rowId )
    {
        // init with the first table from the list
        this( is, master, tables.get( 0 ), idField, rowId );

        // The copy is built reversed, and the loop below runs from its end, so tables are tried in
        // list order; removing index i then leaves the lower indexes still to visit intact.
        List<String> tablesToJoin = new ArrayList<String>();

        // prepare a copy for the dependency tracking
        for( int i=tables.size()-1; i > 0; i-- ) tablesToJoin.add( tables.get( i ) );

        // Each pass tries every remaining table, since a table may connect only through another
        // one joined earlier in the same or a previous pass. Example: for [a, b, c] where c
        // connects only to b, b joins first and c in the same pass. The loop stops once a pass
        // joins nothing.
        boolean joinSucc = true;
        while( joinSucc && !tablesToJoin.isEmpty() )
        {
            joinSucc = false;
            for( int i=tablesToJoin.size()-1;i >= 0; i-- )
            {
                if( tryToAdd( tablesToJoin.get( i ), true ) )
                {
                    joinSucc = true;
                    tablesToJoin.remove( i );
                }
            }
        }
        if( tablesToJoin.size() > 0 )
        {
            throw new RuntimeException( "Failed to join table(s) "+Helper.toString( tablesToJoin ) );
        }
    }    

    /**
     * Reports whether tableToAdd is, or can be, joined: a table already in the tree yields true at
     * once. Otherwise a breadth-first search runs from this node's table through each node's
     * direct children, and tableToAdd is attached (when add is true) under the first table found
     * connected to it, the one nearest this node. With add false, only reachability is reported.
     */
    public boolean tryToAdd( String tableToAdd, boolean add )
    {
        if( getAllTables().contains( tableToAdd ) ) return true;

        boolean retval = false;
        LinkedList<String> visited = new LinkedList<String>();
        visited.add( m_table );
        // breadth-first search for an already joined table connected to tableToAdd
        while( !retval && (visited.size() > 0) )
        {
            String t = visited.poll();
            if( IMBaseFieldManager.isConnected( t, tableToAdd ) )
            {
                if( add ) addJoinTable( t, tableToAdd, null );
                retval = true;
                return true;
            }

            visited.addAll( getJoinedTableNames( t ) );
        }

        return retval;
    }

    /**
     * Resolves a field to a joined table that declares it and caches the answer in the shared map.
     * The first match in the HashMap's iteration order wins, and that order is unspecified. If no
     * joined table declares the field, nothing is cached and null is returned, so the lookup
     * repeats on the next call.
     */
    public String getTableFor( String sfield )
    {
        if( !m_fieldsMap.containsKey( sfield ) )
        {
            Set tPossibilities = IMFieldManager.staticGetTableNames( sfield );
            if( tPossibilities == null )
            {
                // A field with no descriptor at all is treated as a programming error rather than
                // an unknown value.
                throw new RuntimeException( "field " + sfield + " does not have a descriptor" );
            }
            for( Iterator it = allJoinTables.keySet().iterator(); it.hasNext(); )
            {
                String t = (String) it.next();
                if ( tPossibilities.contains( t ) )
                {
                    m_fieldsMap.setProperty( sfield, t );
                    break;
                }
            }
        }
        return m_fieldsMap.getProperty( sfield );
    }

    /**
     * Loads the rows found by the given list or filter criteria.
     *
     * @param lds          ListDescriptor which holds the search definition (can be null)
     * @param values_orig  filter values
     * @param sortFields   sort fields (used only without ListDescriptor)
     * @param restricted   whether the global restriction applies to the search
     * @param distinctFields fields whose value combinations have to be unique among the loaded rows
     */
    public void setRowIDs( ListDescriptor lds,
                           Properties values_orig,
                           List<String> sortFields,
                           boolean restricted,
                           List<String> distinctFields ) throws IMException
    {
        String val;
        // Duplicate removal applies only with at least one distinct field; each row's values for
        // those fields form a list, and only the first row of each combination keeps its ID.
        boolean removeDups = distinctFields != null && distinctFields.size() > 0;

        Set usedTuple = new HashSet();

        TableParams params;

        if( lds == null )
        {
            params = new TableParams();
            params.setFilters( values_orig );
            // Without a ListDescriptor, sortFields must be non-null, because toArray is called on
            // it.
            params.setSort( sortFields.toArray( new String[0] ) );
        }
        else
        {
            IMRequest req = new IMRequest( );
            // The stored list is selected by a request property named "cList_" plus its type, with
            // the value owner/name; the given filter values are added as extra filters on top of
            // the list's own.
            req.setProperty( ("cList_"+lds.getListType()), lds.getListOwner()+"/"+lds.getListName() );
            // the stored list's parameters (qf_ filters, cSorts) define the search
            if( lds.getFileName() != null ) req.mergePropsFile( lds.getFileName(), false );
            params = new TableParams( req );
            params.setExtraFilters( values_orig );
        }

        List selfields = new Vector();
        // The ID field comes first in the select list, and the distinct fields follow only when
        // duplicates are removed.
        selfields.add( m_idField.m_sfieldID );

        // add other (not id) fields
        if( removeDups ) selfields.addAll( distinctFields );

        params.setFields( (String[]) selfields.toArray( new String[0] ) );

        params.setPageSize( 0 );

        TableDescriptor table = new TableDescriptor();
        table.setTableParams( params );

        DBLDSWrapperNatSqlResult natSql = new DBLDSWrapperNatSqlResult( table, this );
        if( !restricted ) natSql.ignoreGlobalRestriction();

        List dest = new ArrayList();

        List tuple;
        while( natSql.next() )
        {
            if( removeDups )
            {
                // A new list per row is needed because the set holds the list itself; lists
                // compare by content, so equal value sequences match.
                tuple = new Vector();

                for( Iterator it=distinctFields.iterator(); it.hasNext(); )
                {
                    val = natSql.getValue( (String)it.next() );

                    tuple.add( val );
                }
                // Example: for distinct field city and rows (1, A), (2, B), (3, A), row 3 is
                // skipped, and the IDs loaded are 1 and 2.
                if( usedTuple.contains( tuple ) ) continue;
                usedTuple.add( tuple );
            }
            dest.add( natSql.getValue( m_idField.m_sfieldID ) );
        }

        String[] dString = (String[]) dest.toArray( new String[0] );
        // In multi mode, loadData leaves the repeat pointer as it was, so the caller must set it
        // after a search.
        loadData( dString, true );
    }

	/**
	 * Replaces this node's rows with all rows whose join column is in rowIDs, sets the load state
	 * to single or multi, and resets the pointer only in single mode. An empty list, or a single
	 * null ID, leaves no rows but still counts as loaded. SQL errors are logged, not thrown, and
	 * also leave the node marked as loaded with whatever rows were read.
	 */
	private void loadData( String[] rowIDs, boolean isMulti )
	{
		m_rows.clear();
        if( rowIDs.length == 0 || ( rowIDs.length == 1 && rowIDs[0] == null ) )
        {
            m_validated = ( isMulti ? MULTI_VALIDATED : SINGLE_VALIDATED );
            setRepeatPointer( 0 );
            return;
        }

		// Builds one placeholder per ID. Example: three IDs give "select * from t where col in (?,
		// ?, ?)", and the IDs are bound as strings in order.
		StringBuffer query = new StringBuffer(
			"select * from "+m_table+
				( m_joinField == null ? "" :
					" where " + IMFieldManager.staticGetDbName( m_joinField.m_sfieldID ) +
						" in (?" )
				);
		for( int i=1; i < rowIDs.length; i++ )
		{
			query.append( ", ?" );
		}
		query.append(")");

		PreparedStatement stmt = null;
		try
		{
			stmt = IMEnv.getDB().prepareStatement( query.toString() );
			if( m_joinField != null )
			{
				for( int i=0; i < rowIDs.length; i++ ) stmt.setString( i + 1, rowIDs[i] );
			}
			ResultSet rs = stmt.executeQuery();
			while( rs.next() )
			{
				Properties p = new Properties();

                for( int i=1, ien = rs.getMetaData().getColumnCount(); i <= ien; i++ )
                {
                    // Only non-null values are stored, which is how getValue0 tells a missing
                    // value from an empty string.
                    if( rs.getString( i ) != null )
                        p.setProperty( rs.getMetaData().getColumnName( i ), rs.getString( i ) );
                }

				m_rows.add( p );
			}
			rs.close();
			// "in (...)" loses the order of rowIDs, the sort order of a search (setRowIDs), so
			// the rows are put back into it
			final List<String> order = java.util.Arrays.asList( rowIDs );
			final String jdb = ( m_joinField == null ) ? null : IMFieldManager.staticGetDbName( m_joinField.m_sfieldID );
			// The reorder needs the join value in a single column; composite join columns keep the
			// database's order. Ties, such as child rows sharing one parent value, keep their
			// relative order because List.sort is stable. Example: IDs [7, 3] with rows returned 3
			// then 7 come out 7 then 3.
			if( jdb != null && jdb.indexOf(',') < 0 )
				m_rows.sort( new java.util.Comparator<Properties>()
				{
					public int compare( Properties a, Properties b )
					{
						return order.indexOf( a.getProperty( jdb ) ) - order.indexOf( b.getProperty( jdb ) );
					}
				} );
		}
		catch( SQLException e )
		{
			Helper.DEBUG( "DBLayoutDataSource.loadData", "query " + query + " caused Exception: " + Helper.throwable2String( e ) );
		}
		finally
		{
			// The statement, and with it its result set, is closed after an error as well.
			try
			{
				if( stmt != null ) stmt.close();
			}
			catch( SQLException e )
			{
				Helper.DEBUG( "DBLayoutDataSource.loadData", Helper.throwable2String( e ) );
			}
		}
		// Set even after an SQL error, so a failed load is not retried until the node is
		// invalidated again.
		m_validated = ( isMulti )? MULTI_VALIDATED : SINGLE_VALIDATED;
		// in case of multi repeat pointer has to be set explicitly
        if ( ! isMulti ) setRepeatPointer( 0 );
	}

	/**
	 *   Takes the keys of the given Properties list and uses them as
	 * 		field names to retrieve values from.
	 * 	Involves no database access.
	 *
	 */
	public void setRow( String rowID, Properties values_orig )
	{
		// The row is read from the database first, and the given values then overwrite or add
		// columns in its first row. If the ID matched no row, the values go into a new empty row.
		setRowID( rowID );
		if( m_rows.size() == 0 )
		{
			m_rows.add( new Properties() );
		}
		Properties p = m_rows.get(0);

		String key, val, db_name;

		for (Enumeration keys = values_orig.keys(); keys.hasMoreElements();)
		{
			key = (String) keys.nextElement();
			val = values_orig.getProperty(key);
			db_name = IMBaseFieldManager.staticGetDbName(key);
			// Composite DB names get their parts from the value split on '_'. Example: db name
			// "a,b" with value "1_2" sets a=1 and b=2; any extra tokens on either side are
			// dropped.
			if (db_name.indexOf(',') == -1) p.setProperty(db_name, val);
			else
			{
				StringTokenizer st = new StringTokenizer( db_name, ",");
				IMStringTokenizer ist = new IMStringTokenizer(val,'_');
				while( st.hasMoreTokens() && ist.hasMoreTokens() )
					p.setProperty( st.nextToken(), ist.nextToken() );
			}
		}
	}

	/**
	 * Only the root may load by row ID, because child rows always follow the parent's join values.
	 */
	public void setRowID( String rowID )
	{
        if( m_parent != null )
			throw new RuntimeException( "this method must not be called for embedded instances" );

        Helper.DEBUG( "DBLayoutDataSource.setRowID", "rowID=" + rowID );

		loadData( new String[] { rowID },false );
	}

	/**
	 * Marks this node and, recursively, its children for reload on the next read; the root is
	 * loaded explicitly and so may never be invalidated.
	 */
	protected void invalidate()
	{
        if( m_parent == null )
            throw new RuntimeException( "DBLayoutDataSource of main table should not be in invalidated state." );

        m_validated = NOT_VALIDATED;

		invalidateChildren();
	}

	/**
	 * In record mode, children are re-pointed at their first child record under this node's
	 * current record. In database mode they are invalidated so they reload for this node's new
	 * row.
	 */
	private void invalidateChildren()
	{
        String tname;
        DBLayoutDataSource t;

        for( Iterator it = ownJoinTables.keySet().iterator(); it.hasNext(); )
		{
            tname = (String) it.next();
			t = ownJoinTables.get( tname );
            if( getEntry() != null ) {
                t.setRepeatPointer( 0 );
            }
            else
            {
                t.invalidate();
            }
		}
	}

	/**
	 * Loads a child's rows on demand. It does nothing on the root, in record mode, or when rows
	 * are already loaded in the requested mode. Otherwise the parent's current join value (single)
	 * or all its values (multi) select the rows.
	 */
	protected void validate( boolean isMulti )
	{
        if( m_parent == null || getEntry() != null )
			return;

		if( m_validated == ( isMulti ? MULTI_VALIDATED : SINGLE_VALIDATED ) )
			return;

		// load the rows matching the join values of the parent
        String[] jFields;
		// The parent reads the value by this node's join field ID, so the field must also exist in
		// the parent's rows under the same DB name.
		if( isMulti ) jFields = m_parent.getAllValues0( m_joinField );
        else jFields = new String[] { m_parent.getValue0( m_joinField, null ) };

        loadData( jFields, isMulti );
	}

	/**
	 * method getParentOf
	 *
	 * @return    a  String which holds the name of the parent table of the given table (joinTable)
	 */
	public String getParentOf( String joinTable )
	{
		// Throws a NullPointerException for an unknown table, since t is null then.
		DBLayoutDataSource t = getJoinDataSource( joinTable );
        return t.m_parent == null ? null : t.m_parent.getTable();
	}

	/**
	 * method isAncestor
	 *
	 * Checks weather the first table is an anchestor of the second
	 */
	public boolean isAncestor( String anchestor, String subDS )
	{
		if( subDS.equals( anchestor ) ) return true;
		String par = getParentOf( subDS );
		if( par == null ) return false;
		return isAncestor( anchestor, par );
	}

	/**
	 * Returns null for an unknown table, and several public callers use the resulting
	 * NullPointerException as their unknown-path signal. Names without a dot resolve through the
	 * shared map from any node. For a dotted path each segment is resolved the same way, so, as
	 * long as the earlier segments exist, the last one decides the node.
	 */
	protected DBLayoutDataSource getJoinDataSource( String joinTable )
	{
		int i = joinTable.indexOf( '.' );
		if( i == -1 )
			if( m_table.equals( joinTable ) )
                return this;
            else return allJoinTables.get( joinTable );
		else
		{
			String p1 = joinTable.substring( 0, i );
			String p2 = joinTable.substring( i + 1 );
            try
            {
				return ( getJoinDataSource( p1 ) ).getJoinDataSource( p2 );
			}
            catch( NullPointerException ex )
            {
                Helper.DEBUG( "DBLayoutDataSource.loadData", "could not find "+p1+" joined to "+p1 );
            }
		}
		return null;
	}

	/**
	 * Adds table t as a direct child of this node, with idField as its ID field or the table
	 * definition's ID field if idField is null.
	 */
	protected void addJoinTable( String t, String idField )
	{
		// The child node is built before the duplicate check; with a null row ID its constructor
		// runs no query.
		DBLayoutDataSource ndb = new DBLayoutDataSource( m_is, this, t, idField, null );

        // The map of all joined tables is shared by the whole tree, so a table may be joined only
        // once anywhere in it; a refused table is not added to this node either.
        if( allJoinTables.containsKey( t ) )
            throw new RuntimeException("Joining a table multiple times is not allowed.");
        ownJoinTables.put( t, ndb );
        allJoinTables.put( t, ndb );
    }

    public Set<String>  getJoinedTableNames()
    {
        return  (ownJoinTables.keySet());
    }

    public Set<String>  getJoinedTableNames( String path )
    {
        return getJoinDataSource( path ).getJoinedTableNames();
    }

	/**
	 * joinTable names the existing node to attach under; an unknown name is logged and the join is
	 * skipped.
	 */
	public void addJoinTable( String joinTable, String t , String idField)
	{
        try
        {
		    getJoinDataSource( joinTable ).addJoinTable( t, idField );
        }
        catch( NullPointerException npe )
        {
            Helper.DEBUG( "DBLayoutDataSource.addJoinTable", "Tabletoadd:"+t+" IDField:"+idField);
		    Helper.DEBUG( "DBLayoutDataSource.addJoinTable", "invalid table name/path: "+joinTable+" "+Helper.throwable2String(npe) );
        }
	}

	public String getTable()
	{
		return m_table;
	}

	public FieldPointer getIDField()
	{
		return m_idField;
	}

	public FieldPointer getIDField( String joinPath )
	{
        return( getJoinDataSource( joinPath ).m_idField );
	}

	public String getIDFieldVal()
    {
        return getValue0( m_idField, null );
    }

    /**
     * For a form input name carrying a row ID, this returns just its field ID; any other string is
     * returned as given.
     */
    public static String field2COLID( String ffield )
    {
        String s;

        // check if it has an id() (is an id-ed field)
        FieldInstancePointer fi = FieldInstancePointer.decomposeFormInputName( ffield );
        if( fi != null ) s = fi.m_sfieldID;
        else s = ffield;

        return s;
    }

    /**
     * Returns the table named in a form input name, or null when the name carries no row ID.
     */
    public static String field2Table( String ffield )
    {
        String s;

        // check if it has an id() (is an id-ed field)
        FieldInstancePointer fi = FieldInstancePointer.decomposeFormInputName( ffield );
        if( fi != null ) s = fi.m_source.m_stable;
        else s = null;

        return s;
    }

    /**
     * Pairs the field with the current ID value of its table's node; with no current row the ID
     * part is null.
     */
    public String getFormInputName( FieldPointer fp )
    {
        return( new FieldInstancePointer( fp, getJoinDataSource( fp.m_source.m_stable ).getIDFieldVal() ).composeFormInputName() );
    }

	/**
	 * In record mode the root counts as one record, and a child counts the parent's current
	 * record's children for this table, or 0 with no parent record. In database mode the rows are
	 * loaded first if needed.
	 */
	protected int  getRepeatCount()
	{
        if( getEntry() != null )
        {
			if( m_parent == null )
				return 1;
            else
            {
                if( m_parent.m_currentRec == null ) return 0;
                else return m_parent.m_currentRec.m_children.get( m_table ).size();
            }
        }

		validate( false );

		return m_rows.size();
	}

	public int  getRepeatCount( SourcePointer sp )
	{
        return getRepeatCount( sp.m_stable );
    }

	/**
	 * Returns -1 for an unknown table path instead of throwing.
	 */
	public int  getRepeatCount( String joinTable )
	{
        try
        {
			return getJoinDataSource( joinTable ).getRepeatCount();
		}
        catch( NullPointerException ex )
        {
            Helper.DEBUG( "DBLayoutDataSource.getRepeatCount", "invalid table name/path: " + joinTable );
            return -1;
		}
	}

	protected int  getRepeatPointer()
	{
		return m_irowPointer;
	}

	public int  getRepeatPointer( SourcePointer sourceTable )
	{
		return getRepeatPointer( sourceTable.m_stable );
	}

	public  int  getRepeatPointer( String joinTable )
	{
        try
        {
			return getJoinDataSource( joinTable ).getRepeatPointer();
		}
        catch( NullPointerException ex )
        {
            Helper.DEBUG( "DBLayoutDataSource.getRepeatPointer", "invalid table name/path: "+joinTable );
            return -1;
		}
	}

	/**
	 * In record mode the root accepts only 0, and a child takes the irepeat-th child record of its
	 * parent's current record or null if out of range. In database mode the rows are loaded first,
	 * with no bounds check: a pointer past the end reads as no row. Children are then reset so
	 * they follow the new position.
	 */
	protected void setRepeatPointer( int irepeat )
	{
        if( getEntry() != null )
        {
            if( m_parent == null )
            {
                if( irepeat != 0 )
                    throw new RuntimeException( "Setting repeat pointer other than 0 for the root record is senseless." );
                m_currentRec = getEntry().getRootRecord();
            }
            else
            {
                m_currentRec = null;
                if( m_parent.m_currentRec != null )
                {
                    try
                    {
                        m_currentRec = m_parent.m_currentRec.m_children.get( m_table ).get( irepeat );
                    }
                    catch( IndexOutOfBoundsException ex )
                    {
                        // no such child record: m_currentRec stays null
                    }
                }
            }
        }
        else
        {
            validate(false);
        }

		m_irowPointer = irepeat;

		invalidateChildren();
	}

    public void setRepeatPointer( SourcePointer sp, int repeat )
    {
        setRepeatPointer( sp.m_stable, repeat );
    }

	public  void setRepeatPointer( String joinTable, int repeat )
	{
		try {
			getJoinDataSource( joinTable ).setRepeatPointer( repeat );
		}
        catch( NullPointerException ex )
				{
			Helper.DEBUG( "DBLayoutDataSource.setRepeatPointer", "invalid table name/path: "+joinTable );
		}
	}

	public   IMSession  getSession()
	{
		return m_is;
	}


	public String getValue( FieldPointer fp )
	{
		return getValue( fp, null );
	}

	public String getValue( String field )
	{
		return getValue( new FieldPointer( getTableFor( field ), field ), null );
	}

	public String getValueDef( FieldPointer fp, String def )
	{
		return getValue( fp, def );
	}

	/**
	 * The default path reloads the node's rows if needed; getAllValues0 passes false to keep its
	 * multi-loaded rows.
	 */
	protected String getValue0( FieldPointer fp, String def )
	{
		return getValue0( fp, def, true );
	}

	/**
	 * Unsaved form values take precedence over stored ones and are looked up by this table, the
	 * field, and the current row's ID. A new row (pointer past the loaded rows) matches form
	 * entries whose row ID is null.
	 */
	protected String getValue0( FieldPointer fp, String def, boolean validate )
	{
        if( getEntry() != null )
        {
            if( m_currentRec == null ) return null;
            else return m_currentRec.getCurrentValue( fp.m_sfieldID, def );
        }

		if( validate ) validate( false );
		Map<FieldInstancePointer, String> form = getRoot().m_formValues;
		if( form != null )
		{
			// a row not stored yet (none loaded) has no ID
			String rowID = m_irowPointer >= m_rows.size() ? null
				: m_rows.get( m_irowPointer ).getProperty( IMFieldManager.staticGetDbName( m_idField.m_sfieldID ) );
			String v = form.get( new FieldInstancePointer( new FieldPointer( m_table, fp.m_sfieldID ), rowID ) );
			if( v != null ) return v;
		}
		if( m_irowPointer >= m_rows.size() ) return null;
		String db_name = IMFieldManager.staticGetDbName( fp.m_sfieldID );
		// Composite columns are joined with '_', and only an all-null set yields def. Example: db
		// name "a,b" with a=1 and b missing gives "1_"; with both present it gives "1_2".
		if( db_name.indexOf(',') < 0 )
		{
			return m_rows.get(m_irowPointer).getProperty( db_name, def );
		}
		else
		{
			StringTokenizer st = new StringTokenizer( db_name, ",");
			StringBuffer sb = new StringBuffer();
			boolean are_vals = false;
			while( st.hasMoreTokens() )
			{
				sb.append("_");
				String s = m_rows.get(m_irowPointer).getProperty( st.nextToken() );
				if (s != null)
				{
					are_vals = true;
					sb.append(s);
				}
			}
			if ( ! are_vals ) return( def );
			else return( sb.substring( 1 ) );
		}
	}

	/**
	 * Reads the field from every row loaded for all of the parent's values, restoring the pointer
	 * afterwards. Rows where the field is null are skipped, so the result can be shorter than the
	 * row count.
	 */
	protected String[] getAllValues0( FieldPointer fp )
	{
		validate( true );

		String s;
		List vec = new ArrayList();

		int i0 = m_irowPointer;
		m_irowPointer = 0;
		while( m_irowPointer < m_rows.size() )
		{
			// Validation is off here because a single-mode validate would see the multi state and
			// reload just one value's rows over the ones being walked.
			s = getValue0( fp, null, false );
			if( s != null ) vec.add( s );
			m_irowPointer++;
		}
		m_irowPointer = i0;

		return (String[]) vec.toArray( new String[0] );
	}

	/**
	 * Calculated fields are evaluated at the root with the root as expression context. A failed
	 * evaluation gives def, and a calculated field without an expression throws. Any other field
	 * is read from its table's node, and any NullPointerException from that lookup, such as an
	 * unknown table, gives def.
	 */
	public String getValue( FieldPointer fp, String def )
	{
		// CALCULATED FIELDS HACK
		if( IMBaseFieldManager.staticIsCalculated( fp.m_sfieldID ) )
		{
            if( m_parent != null ) return( m_parent.getValue( fp, def ) );

			String val = IMBaseFieldManager.staticGetExpression( fp.m_sfieldID );
			if( val != null )
			{
				IMExpressionEvaluator eval = new IMExpressionEvaluator();
				String retval;
                try
                {
				    retval = eval.getValue( val, new IMExpressionContextDBLDS( this ) );
                }
                catch( IMException e )
                {
			        Helper.DEBUG("DBLAyoutDataSource.getValue", "Calculating field "+fp.m_sfieldID+" failed: " + e.getMessage() );
                    retval = def;
                }
                return (retval);
			}
			else
            {
               throw new RuntimeException( "Unknown calculated field queried: "+fp.m_sfieldID );
            }
		}

		try
        {
			return getJoinDataSource( fp.m_source.m_stable ).getValue0( fp, def );
		}
        catch( NullPointerException ex )
        {
            Helper.DEBUG( "DBLayoutDataSource.getValue", Helper.toString(ex) );
            return def;
		}
	}

	public String[] getAllValues( FieldPointer fp )
	{
		return getJoinDataSource( fp.m_source.m_stable ).getAllValues0( fp );
	}

	public   String[] getAllValues( String field )
	{
		return getAllValues( new FieldPointer( getTableFor( field ), field ) );
	}

    public void addToNonEditableFields( FieldInstancePointer fi )
    {
        m_nonEditableFields.add( fi );
    }

	/**
	 * With no current row in the field's table there is no instance to match, so the field counts
	 * as editable here.
	 */
	public boolean isNonEditable( FieldPointer fp )
	{
		String rowID = getIDFieldVal( fp.m_source.m_stable );

        if( rowID == null ) return false;

        FieldInstancePointer fi = new FieldInstancePointer( fp, rowID );

        return( m_nonEditableFields.contains( fi ) );
	}

	protected void setEditable( boolean e )
	{
		m_isEditable = e;
	}

	public   void setEditable( String jointable, boolean e )
	{
		try {
			getJoinDataSource( jointable ).setEditable( e );
		}
        catch( NullPointerException ex )
        {
			Helper.DEBUG( "DBLayoutDataSource.setEditable", "invalid table name/path: "+jointable );
		}
	}

	protected boolean isEditable0()
	{
		return m_isEditable;
	}

	/**
	 * Calculated fields are never editable. After them, a locked field instance is checked, and
	 * then the table-wide flag; an unknown table path falls back to editable.
	 */
	public boolean isEditable( FieldPointer fp )
	{
        if( IMBaseFieldManager.staticIsCalculated( fp.m_sfieldID ) ) return false;

        try
        {
            // isNonEditable resolves the table path too, so an unknown path reaches the fallback.
            if( isNonEditable( fp ) ) return false;
			return getJoinDataSource( fp.m_source.m_stable ).isEditable0();
		}
        catch( NullPointerException ex )
        {
            Helper.DEBUG( "DBLayoutDataSource.isEditable", "invalid table name/path: "+fp.m_source.m_stable );
            return true;
		}
	}

	/**
	 * sourceTable goes into the SQL as a table name as well as a node lookup, so it must be a
	 * plain table name. An SQL error returns false, which applyFormData treats the same as a
	 * missing row.
	 */
	public boolean existsRecord( String sourceTable, String ID )
	{
		FieldPointer idfp = getJoinDataSource( sourceTable ).getIDField();
		String query =
			"select * from "+sourceTable +
			" where " +
				IMFieldManager.staticGetDbName( idfp.m_sfieldID ) +
				"=?";

		try
		{
			PreparedStatement stmt = IMEnv.getDB().prepareStatement(query);
			stmt.setString( 1, ID );
			ResultSet rs = stmt.executeQuery();
			// next(), as first() is not allowed on a forward-only result set; closing the
			// statement closes rs too
			boolean exists = rs.next();
			stmt.close();
			return exists;
		}
		catch (SQLException e)
		{
			Helper.DEBUG( "DBLayoutDataSource.existsRecord", "existsQuery="+query );
			Helper.DEBUG( "DBLayoutDataSource.existsRecord", Helper.throwable2String( e ) );
			return false;
		}

	}

	/**
	 * Returns true whenever the statement ran, even if no row matched the ID.
	 */
	public boolean deleteRecord( String sourceTable, String ID )
	{
		FieldPointer idfp = getJoinDataSource( sourceTable ).getIDField();
		String query =
			"delete from "+sourceTable +
			" where " +
				IMFieldManager.staticGetDbName( idfp.m_sfieldID ) +
				"=?";

		try
		{
			PreparedStatement stmt = IMEnv.getDB().prepareStatement(query);
			stmt.setString( 1, ID );
			stmt.executeUpdate();
			return true;
		}
		catch (SQLException e)
		{
			Helper.DEBUG( "DBLayoutDataSource.deleteRecord", "deleteSql="+query );
			Helper.DEBUG( "DBLayoutDataSource.deleteRecord", Helper.throwable2String( e ) );
			return false;
		}
	}

	/**
	 * Copies the row ID of the table as the row newID (every column, the ID column set to newID).
	 * Returns false on SQL errors as well as when no row matches.
	 */
	public boolean cloneRecord( String sourceTable, String ID, String newID )
	{
		// The ID column is the DB name of the table node's ID field.
		String idcol = IMFieldManager.staticGetDbName( getJoinDataSource( sourceTable ).getIDField().m_sfieldID );
		try
		{
			PreparedStatement stmt = IMEnv.getDB().prepareStatement( "select * from " + sourceTable + " where " + idcol + "=?" );
			stmt.setString( 1, ID );
			ResultSet rs = stmt.executeQuery();
			if( !rs.next() )
			{
				stmt.close();
				return false;
			}
			int n = rs.getMetaData().getColumnCount();
			StringBuffer cols = new StringBuffer(), marks = new StringBuffer();
			for( int i = 1; i <= n; i++ )
			{
				cols.append( i > 1 ? "," : "" ).append( rs.getMetaData().getColumnName( i ) );
				marks.append( i > 1 ? ",?" : "?" );
			}
			PreparedStatement ins = IMEnv.getDB().prepareStatement( "insert into " + sourceTable + " (" + cols + ") values (" + marks + ")" );
			for( int i = 1; i <= n; i++ )
				ins.setString( i, rs.getMetaData().getColumnName( i ).equalsIgnoreCase( idcol ) ? newID : rs.getString( i ) );
			ins.executeUpdate();
			ins.close();
			stmt.close();
			return true;
		}
		catch (SQLException e)
		{
			Helper.DEBUG( "DBLayoutDataSource.cloneRecord", Helper.throwable2String( e ) );
			return false;
		}
	}

	/**
	 * Each key is {table, row ID, field ID}, and each value is {original, new}. Changed values are
	 * grouped by table and row, and each row becomes one INSERT, when existsRecord finds no row
	 * with that ID, or one UPDATE. Statements run in turn, and the first SQL error returns false,
	 * leaving earlier ones already executed.
	 */
	public boolean applyFormData( Map<String[], String[]> formData )
	{
        // table -> row ID -> changed field values
		Map<String, Map<String, Properties>> updates = new HashMap<String, Map<String, Properties>>();

		for( Iterator<String[]> it = formData.keySet().iterator(); it.hasNext(); )
		{
            String[] ffield = it.next();
			String[] onVal = formData.get(ffield);
            // an empty original value is always written
            if( (onVal[0] != onVal[1]) || "".equals(onVal[0]) )
            {
                IMType tp = IMType.getTypeForColid( ffield[2] );
                // Both sides are canonized by the field's type, so only a real change in value is
                // written, and the canonical form is what gets stored.
                String  newValCanonical = tp.canonize( onVal[1] );
                String  onValCanonical = tp.canonize( onVal[0] );

                // last check is when you change a text from 1.22  to 1.220
                if( !( onValCanonical.equals( newValCanonical ) ) || "".equals(onVal[0]))
                {
                    if( !updates.containsKey( ffield[0] ) )
                        updates.put( ffield[0], new HashMap<String, Properties>() );
                    Map<String, Properties> idVals = updates.get( ffield[0] );
                    if( !idVals.containsKey( ffield[1] ) )
                        idVals.put( ffield[1], new Properties() );
                    Properties fieldVals = idVals.get( ffield[1] );
                    fieldVals.setProperty( ffield[2], newValCanonical );
                }
            }
        }

    for( Iterator<String> it = updates.keySet().iterator(); it.hasNext(); )
    {
			String tableName = it.next();

            // retrieve the ID FIELD FROM the join DS of tableName
            DBLayoutDataSource joinDS = getJoinDataSource( tableName );

            // The ID field's DB name is the UPDATE's where column, with the row ID as the last
            // parameter.
            String idfName = joinDS.getIDField().m_sfieldID;

            Map<String, Properties> idVals = updates.get( tableName );
			for( Iterator<String> it1 = idVals.keySet().iterator(); it1.hasNext(); )
		{
			String onIDVal = it1.next();
                String sint;
                // Parameters are collected in the same order as the '?' marks are appended,
                // because they are bound by position.
                List<String> sqlParams = new ArrayList<String>();
			boolean newRecord = ! existsRecord( tableName, onIDVal );
			Properties fieldVals = idVals.get( onIDVal );
                if( newRecord ) //  INSERT
                {
                    StringBuffer fields_list = new StringBuffer( fieldVals.size()*10 );
                    StringBuffer vals_list = new StringBuffer( fieldVals.size()*15 );
                    for( Enumeration fdkeys = fieldVals.keys(); fdkeys.hasMoreElements();  )
				{
					String ffield = (String) fdkeys.nextElement();
                        String field = IMFieldManager.staticGetDbName( ffield );
					String onV = fieldVals.getProperty( ffield );
					if( field.indexOf(',') < 0 )
					{
						fields_list.append(","+field);
						vals_list.append(",?");
						// an empty number is stored as NULL
						sqlParams.add( "".equals( onV ) && IMType.getTypeForColid( ffield ) instanceof IMTypeNumber ? null : onV );
					}
					else
					{
						IMStringTokenizer snames = new IMStringTokenizer( field, ',' );
						IMStringTokenizer svals = new IMStringTokenizer( onV, '_' );
						while( snames.hasMoreTokens() && svals.hasMoreTokens() )
						{
							fields_list.append( "," + snames.nextToken() );
							vals_list.append( ",?" );
							sqlParams.add( svals.nextToken() );
						}
					}
                    }
                    // Each list starts with a comma, which substring(1) removes. Example: fields a
                    // and b give "insert into t (a,b) values (?,?)".
                    sint = "insert into " + tableName + " (" + fields_list.substring( 1 ) + ") " +
                           "values (" + vals_list.substring( 1 ) + ")";

                }
                else //UPDATE
                {
                    StringBuffer udCom = new StringBuffer();
                for( Enumeration fdkeys = fieldVals.keys(); fdkeys.hasMoreElements(); )
                {
					String ffield = (String) fdkeys.nextElement();
                        String scol = IMFieldManager.staticGetDbName( ffield );
                    String val = fieldVals.getProperty(ffield);
                        Helper.DEBUG( "ApplyFormdata", "dbName:" + scol );
                        if( scol.indexOf(',') < 0 )
					{
                            String dbuff = ", " + IMFieldManager.staticGetDbName( ffield ) + "=?";
                        udCom.append( dbuff );
                        sqlParams.add( "".equals( val ) && IMType.getTypeForColid( ffield ) instanceof IMTypeNumber ? null : val );
                    }
                        else
                        {
						IMStringTokenizer snames = new IMStringTokenizer( scol, ',' );
						IMStringTokenizer svals = new IMStringTokenizer( val, '_' );
                            String sToApp = "";
						while( snames.hasMoreTokens() )
                            {
						// Unlike the INSERT, every column of a composite field is set in an
						// UPDATE, and columns with no value part get "".
						if ( svals.hasMoreTokens() ) sToApp = svals.nextToken();
                        else sToApp = "";
                        String onColid = snames.nextToken();
                                sqlParams.add( sToApp );
                                sToApp = ", " + onColid + "=?";
                                udCom.append( sToApp );
							Helper.DEBUG("ApplyFormdata", "Appended:" + sToApp);}
				}}
                    // Example: one change name="x" on row 5 gives "update t set name=? where id=?"
                    // with parameters ["x", "5"]; substring(1) drops the leading comma.
                    sint="update "+tableName+" set"+udCom.substring(1)+" where "+IMFieldManager.staticGetDbName( idfName )+
                         "=?";
                    sqlParams.add( onIDVal );
                    Helper.DEBUG( "ApplyFormdata","update:"+sint );
                }

			try
			{
				PreparedStatement stmt = IMEnv.getDB().prepareStatement( sint );
				for( int i=0; i < sqlParams.size(); i++ ) stmt.setString( i + 1, sqlParams.get( i ) );
				stmt.executeUpdate();
				stmt.close();
			}
			catch( SQLException e )
			{
				Helper.DEBUG( "DBLayoutDataSource.applyFormData", "SQLUpdate="+sint );
				Helper.DEBUG( "DBLayoutDataSource.applyFormData", Helper.throwable2String( e ) );
				return false;
			}
		}
	}
	return true;
}

    /**
     * Current ID value of the given table's node, or null when it has no current row.
     */
    public String getIDFieldVal( String joinTable )
    {
        return( getJoinDataSource( joinTable ).getIDFieldVal() );
    }

    @Override
    public String toString()
    {
        // Nests each node's direct children. Example: orders with items joined under it prints
        // "DBLDS(orders){DBLDS(items){}}".
        StringBuffer sb = new StringBuffer();
        sb.append("DBLDS("+m_table+"){");

        boolean isfirst = true;
        for( Iterator it = ownJoinTables.values().iterator(); it.hasNext(); )
        {
            if( isfirst ) isfirst = false;
            else sb.append(", ");
            sb.append( it.next() );
        }
        sb.append("}");

        return( sb.toString() );
    }

    // a little shortcut :-)
    private String sqlQuote( boolean ischar )
    {
        // Gives a single quote for character columns and an empty string otherwise.
        return ischar? "'" : "";
    }
}
