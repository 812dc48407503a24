package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.DBLDSWrapperNatSqlResult;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.IMFieldManager;
import mellevex.imtables.WorklistTableParams;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.LayoutDescriptor;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.lists.GenericUserList;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableProperties;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.JSHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * This class is used to build a Macro to display a foreign id.
 *
 * Properties to use:
 * display = [dtable_did_colid1[;colid2[...]]] (dt_d_colid1_colid2;...)
 *           The list of fieldnames for the Combobox list.
 *           Note: it is also possible to set more than one column of the list
 *             (using the ";" separator)
 * content = [itable_colid] (it_colid)
 *           The table and colid used when saving the ID field to value in.
 * adjust =  colid1[;colid2[...]]
 *           requires: [query]
 *           colid means a table_colid field, which is identical to the
 *             corresponding query field.
 *           Default
 *             - there should be the same number of "adjust" fields
 *               as "query" fields
 *             - if you specify less field names than there are query fields
 *               then the missing one will be considered to be the one whose
 *               DBName is the same as the corresponding query field, and
 *               used in the id table given by ("content")
 * query =   [qtable_][did_]dcolid1[;colid2[...]]
 *           requires: [content]
 *           Additional table and/or display id field (default
 *              is the id field pointing to colidcontent table.
 *           adjust field(s) to adjust (fieldnames value(s) from the query
 *              is used to refill table for the other fields)
 * addnew = [true]     (default no addnew button) - the user can add a new
 *                                               Patient|Referrer|Insurer only
 *
 *  Optional:
 *    - displayall = [true] (default false)
 *    - refresh = [true] (default false)
 *
 */
public class ForeignIDInputMacro extends InputMacro {


//CONSTANTS
  ////////////
    protected static final String DISPLAY    = "display";
    protected static final String ADJUST     = "adjust";
    protected static final String QUERY      = "query";
    protected static final String ADDNEW     = "addnew";
    protected static final String DISPLAYALL = "displayall";

//MEMBERVARS
  //////////
    // 'content'
    protected String m_sIDTableName = null;    // the name of the table
    protected String m_sIDColid   = null;      // the full colid
    protected String m_sIDDbName   = null;     // the full dbname
    // 'display'
    protected List<String> m_lDispTableNames = null;  // the name of the tables
    protected String m_sDispIDColid   = null;  // the full colid of the id
    protected String m_sDispIDDbName  = null;  // the full dbname of the id
    protected List<String> m_lDispColids = null;       // the full colids
    protected List<String> m_lDispDbNames = null;      // the full dbnames
    protected List<IMType> m_lDispColTypes = null;     // the types of the columns
    // 'query'
    protected String m_sQueryTableName = null;
    protected String m_sQueryIDColid    = null;
    protected String m_sQueryIDDbName    = null;
    protected List<String> m_lQueryColids = null;
    protected List<String> m_lQueryDbNames = null;

   // 'adjust'
    protected List<String> m_lAdjustColids = null;
    // 'refresh'
    protected boolean m_bshouldRefresh = false;
    // 'displayall'
    protected boolean m_bdisplayAll = false;
    // 'addnew'
    protected String m_addNew = "";
    protected String m_sRefreshOperation = "Refresh";


//CONSTRUCTORS
////////////////
    public ForeignIDInputMacro(LayoutPart part) {
        super(part);
    }

//STATIC
    /** merging dslMerge into dslBase at the specified table
     *  - if parameter table is null, then dslMerge is merged into it's mainTable
     *  - Note: The MainTable of the first parameter is not changed
     *           e.g. merging some layout with the patient layout will not change
     *                the maintable of the first to be "Patient".
     */
    public static void mergeDataSource(DBLayoutDataSource dslBase,
                                DBLayoutDataSource dslMerge,
                                String table) {
        // Compared by reference, so the layout type is only copied when table is the very String
        // object returned by getMainTable, as on the top-level call with a null table.
        if (  table==null) table = dslMerge.getMainTable();
        if ( table==dslMerge.getMainTable()
             && dslMerge.getLayoutType()!=null) {
            dslBase.setLayoutType(dslMerge.getLayoutType());          // set the layouttype on the merging level
        }
        // Merging a table that is dslMerge's own dataset requires that table to already exist in
        // dslBase.
        if ( table.equals(dslMerge.getTable())) { // if we merge a special dataset (from dslMerge to dslBase)
            if ( ! dslBase.getAllTables().contains(table)) // and we don't have the datatable in our base
                throw new RuntimeException("Error merging datasources, table "+
                                           table+" is not common.");
        }

        if ( !dslBase.getAllTables().contains( table ) ) {// if we don't have the merging dataset in base
              // insert the table below its parent in base
            dslBase.addJoinTable(dslMerge.getParentOf(table),table,null);
            dslBase.setEditable(table,(dslMerge.isEditable( new FieldPointer(table,""))));
        }
        // Each joined child is merged recursively, so the whole subtree under table ends up in
        // dslBase with parents added before children.
        Iterator it=dslMerge.getJoinedTableNames(table).iterator();
        while(it.hasNext()) {
           String table2=(String)it.next();
           mergeDataSource(dslBase,dslMerge,table2);       // recurse to the merging dataset table
        }
    } // mergeDataSource


/** Creates a DBLayoutDataSource which include the tables of the description
 *  (or possibly other tables on the path to the root of the lds).
 *  - Override this, to create a datasource corresponding to your macro.
 */
    protected DBLayoutDataSource createBaseDataSource(IMSession session) {
        // a root data source: no master, the ID field of the first table
        DBLayoutDataSource master = null;
        String idField = null;
        return new DBLayoutDataSource(session,master,
                                        m_lDispTableNames,idField,null);
    }

/** Combines the tables of the description, and the tables of the user list which
 *  described at the first table of the description to a DataSource.
 *  - No need to override this, if you override createBaseDataSource (thus tables)
 */
    protected final DBLayoutDataSource createDataSource(IMSession session, int listType) {
        DBLayoutDataSource dslDscr = createBaseDataSource(session);
        // Only known list types have a default user-list layout to merge; for other types the base
        // data source is returned alone.
        if (LayoutDescriptor.getKnownListTypes().contains(listType)){
            DBLayoutDataSource dslList =
                DBLayoutFactory.getDefaultDBLDS(session,LayoutDescriptor.getLD4ListType(listType).m_slayoutType);
            mergeDataSource(dslDscr, dslList,null);
      }
      return dslDscr;
    }


//CHECK INPUT
///////////////
    /** This is a helper method, which gets the table and field name for a "dbName".
     *  It is needed because in some places, it is possible that in different tables the
     *  same field appear with different fieldnames (at Patient/Insurer etc..)
     */
    public static String getColidForDBNameAndTable(String dbName, String tableName) {
        // use the following fieldNames set to retrieve the fields with the same fieldname (same dbname)
        // look for the one which retrieves the same fieldname from the same table the layout wants
        Iterator fieldNames = IMBaseFieldManager.getColidsForDBName(dbName).iterator();
        while(fieldNames.hasNext()) {
           String fieldName = (String) fieldNames.next();
           // The first field with this DBName that lives in tableName wins; null means no field of
           // that table carries the DBName.
           if (IMBaseFieldManager.staticGetTableNames(fieldName).contains(tableName))
              return fieldName;
        }
        return null;
    }

    //////////////////////////////////
  /** Interprets and verifies the macro properties.
   */
  public void checkProperties() throws IMException {

    String desc ="";  // is used in Exceptionstrings, which arise from wrong properties
    String id = getID();
    if (id == null) desc = ""; else desc = " "+id;

    // the refresh flag/property
    m_bshouldRefresh =  "true".equals( getProperty("refresh") );
    // the displayall flag/property
    m_bdisplayAll = "true".equals( getProperty("displayall") );
    // the addnew flag/property
    m_addNew = getProperty( ADDNEW );
    // addnew accepts only a missing value, an empty string or "true".
    if ( m_addNew != null && !"".equals(m_addNew) && !"true".equals(m_addNew) )
        throw new IMException("The property addnew can be 'true' only!");

    // 1. 'display'
    //     this describes the tables and display colids of the e.g. Combobox'
    String p1= getProperty( DISPLAY );
    if (p1==null ) throw new IMException("Required property \""+DISPLAY+"\" missing in "+
                           this.getClass().getName()+" "+desc+"!");
    // at this point we assume "p1" can be something like: <DispTable>_<DispIDcolid>_<DispColid0[;DispColid1[...]]>
    // a. separating the DispIDColid
    int i=p1.lastIndexOf("_");  // if "_" is not present, then lastIndex = -1
    if ( i<0 ) throw new IMException("The property "+DISPLAY+" should look like "+
              "[<DispTable>_]<DispIDcolid>_<DispColid0[;DispColid1[...]]>"+
              " ("+p1+")");
    // The display colids follow the last "_", so a display table or id colid may contain no "_"
    // after the first one; e.g. "T_did_c1;c2" gives colids c1 and c2 and leaves "T_did" for the
    // next split.
    String s = p1.substring(i + 1);
    m_lDispColids = new ArrayList();
    StringTokenizer st = new StringTokenizer(s, ";");
    while (st.hasMoreTokens()) {
        m_lDispColids.add(st.nextToken());
    }
    if ( m_lDispColids.size()==0 ) throw new IMException(
        "The list of dispcolids should not be empty in "
        +this.getClass().getName()+" "+desc+"!");

    // b. separating the DispTableName and the DispIDColid ( <DispTable>_<DispIDcolid>_ )
    m_lDispTableNames=new ArrayList();
    String s2 = p1.substring(0, i); // <DispTable>_<DispIDcolid> is before of lastindex of "_"
    // The first "_" in the remainder separates the table list from the id colid, so the id colid
    // may itself contain "_" but the table names may not.
    int j = s2.indexOf("_");  // try to find the first index of "_" in s2
    if (j < 0) { // if you didn't find any "_" - no DispTable is present : only DispIDcolid
      m_sDispIDColid = s2;
    }
    else { // if we have DispTable parts is in s2 before "_"
      m_sDispIDColid = s2.substring(j + 1); // s2: <DispTable>_<DispIDcolid>, the id colid follows the first "_"
      String s3 = s2.substring(0, j);  // <DispTable> is before the first "_" in s2
      // the list of the dispTables divided by ";"
      StringTokenizer st2 = new StringTokenizer(s3, ";");
      while (st2.hasMoreTokens()) m_lDispTableNames.add( st2.nextToken() );
    }
    //verification of the dispcolids
    for(i=0;i<m_lDispColids.size();i++) {
        Set s4= IMFieldManager.staticGetTableNames( m_lDispColids.get(i));
        if ( ( s4 == null ) || ( s4.size() <1 ) )
            throw new IMException("Unknown colid \""+m_lDispColids.get(i)+"\" in "+
                              this.getClass().getName()+" "+desc+"!");
    }

    if ( m_lDispTableNames.size()==0) {
      // no display table given, so the table is derived from the DispIDColid
      Set dispTableNames = IMFieldManager.staticGetTableNames(m_sDispIDColid);
      // Without a named display table, the id colid must belong to exactly one table so that table
      // can head the display tables.
      if ( dispTableNames.size()!=1 )
        throw new IMException("The DispIDColid \""+m_sDispIDColid+"\" should define a table in "+
                    this.getClass().getName()+" "+desc+"!");
      m_lDispTableNames.add( (String) dispTableNames.iterator().next() );

      // The session is null here, since this data source is only used to see which tables the
      // display colids fit on.
      DBLayoutDataSource dsdt=createDataSource(null,GenericUserList.getListType4Table(m_lDispTableNames.get(0)));

      // try to add tables, until all of the colids "fit" on the tables
    boolean fa=true;            // repeat while tables could be added
    Set allcolids = new HashSet();
    allcolids.addAll(m_lDispColids);
    Set colids= new HashSet();
    // Adding a table can make further colids reachable, so the scan repeats until a full pass adds
    // nothing (fa stays false) or every colid has been placed.
    while(fa && allcolids.size()>0) {
          fa=false;             // repeat
          colids.clear();
          // The pass iterates over a copy so that colids can be removed from allcolids while
          // iterating.
          colids.addAll(allcolids);
          Iterator i2 = colids.iterator();
          while(i2.hasNext()) {
             String colid=(String)i2.next();
             if ( dsdt.getTableFor(colid)!=null )
                   allcolids.remove(colid);
             else {  // try to add a new table for colid
                   String suitableTable=null;
                   // iterating on a copy of allcolids, so it can be changed in the loop
                   Set tableNames = IMFieldManager.staticGetTableNames(colid);
                   Iterator it = tableNames.iterator();
                   while (it.hasNext()) {
                       String suitableTable2=(String)it.next();
                       // tryToAdd with false only tests whether the table could join; the table is
                       // really added below with true, and only if exactly one candidate fits,
                       // otherwise the colid is ambiguous and the macro is rejected.
                       if ( dsdt.tryToAdd(suitableTable2,false)) {
                           if (suitableTable==null) suitableTable=suitableTable2;
                           else{
                             throw new IMException("The colid \""+colid+"\" could be accessed "+
                                 "from multiple tables in "+this.getClass().getName()+" "+desc+"!");
                           }
                       }
                   }
                   if ( suitableTable!=null ) {
                       dsdt.tryToAdd(suitableTable,true);
                       m_lDispTableNames.add(suitableTable);
                       allcolids.remove(colid);
                       fa=true;
                   }
             }
         } // while(i2.hasNext()
      }
      if ( allcolids.size()>0)
         throw new IMException("Could not find suitable table for colid(s) "+Helper.toString(allcolids)+" in "+
           this.getClass().getName()+" "+desc+"!");
    } else {    // no need searching for tables, we have them
        // verify if the fields fit on the tables
        DBLayoutDataSource dsdt = new DBLayoutDataSource(null, null, m_lDispTableNames, null, null);
        // Every display colid, the first one included, must fit on the given display tables.
        for(i=0;i<m_lDispColids.size();i++)
            if ( dsdt.getTableFor( m_lDispColids.get(i) ) ==null )
              throw new IMException("Colid \""+m_lDispColids.get(i)+"\" does not fit in any of "+
                    "the Display tables in "+this.getClass().getName()+" "+desc+"!");
    }

    // get and verify the dbnames and the types of the dispcolids
    m_lDispDbNames = new ArrayList();
    m_lDispColTypes = new ArrayList();
    for(i=0;i<m_lDispColids.size();i++) {
        String disp=m_lDispColids.get(i);
        String dbName=IMFieldManager.staticGetDbName(disp);
        if ((dbName == null) || (dbName.length()==0))
          throw new IMException("DBNAME for colid \""+disp+"\" could not be found in "+
                             this.getClass().getName()+" "+desc+"!");
        m_lDispDbNames.add(dbName);
        m_lDispColTypes.add( IMType.getTypeForColid( disp ) );
    }

    // 2. get the DBName for DispIDColid
    m_sDispIDDbName= IMFieldManager.staticGetDbName( m_sDispIDColid );
    // verify that the dbname exists
    if ( (m_sDispIDDbName == null) || (m_sDispIDDbName.length()==0) )
      throw new IMException("DBNAME for colid \""+m_sDispIDColid+"\" could not be found in "+
                            this.getClass().getName()+" "+desc+"!");

    // 3. 'content'
    //  these are the target destination colid informations, where the layoutmask works on
    //  the data..(display)
    p1= getProperty( "content" );
    if (p1==null ) throw new IMException("Required property \"content\" missing in "+
                        this.getClass().getName()+" "+desc+"!");
    // Only the first "_" separates the id table from the id colid; with none, the table is derived
    // below from the colid and must be unique.
    i=p1.indexOf("_");  // if "_" is not present, then i = -1
    if ( i<0 ) {
       m_sIDColid      = p1;
       m_sIDTableName  = null;
     } else {
       m_sIDTableName  = p1.substring(0, i);
       m_sIDColid      = p1.substring(i + 1);
     }

    // the tables of the real id field
    Set idFieldTables = IMFieldManager.staticGetTableNames(m_sIDColid);
    if ( ( idFieldTables == null ) || ( idFieldTables.size() <1 ))
        throw new IMException("Unknown colid \""+m_sIDColid+"\" in "+this.getClass().getName()+" "+
                           desc+"!");
    if (m_sIDTableName==null) {
        if ( idFieldTables.size()>1 ) throw new IMException(
           "The field with colid \""+m_sIDColid+"\" is present in multiple tables"+
           "("+Helper.array2String(idFieldTables.toArray())+") in "+this.getClass().getName()+
           " "+desc+"!");
        m_sIDTableName = (String) idFieldTables.iterator().next();
    } else {
    if (! idFieldTables.contains(m_sIDTableName))
        throw new IMException("Invalid tablename \""+m_sIDTableName+"\" for colid \""+
           m_sIDColid+"\""+
           " (valid ones are "+Helper.array2String(idFieldTables.toArray())+")"+
           " in "+this.getClass().getName()+" "+desc+"!");
    }
    m_sIDDbName   = IMFieldManager.staticGetDbName(m_sIDColid);
    // verify that the dbname exists
    if ( (m_sIDDbName == null) || (m_sIDDbName.length()==0) )
        throw new IMException("DBNAME for colid \""+m_sIDColid+"\" could not be found in "+
            this.getClass().getName()+" "+desc+"!");

    // 4. 'query'
    //   interpret this as: [qtable_][did_]dcolid1[;colid2[...]]
    //   can also be something like: "commondata_refid_specfields"
    String t = getProperty( QUERY );
    if (t!=null && t.length()>0) {
      // a. separating queryTableName, queryIDColid, queryColids
      int tid = t.lastIndexOf("_"); // if "_" is not present, then lastIndex = -1
      m_lQueryColids = new ArrayList();
      m_lAdjustColids = new ArrayList();
      m_lQueryDbNames = new ArrayList();
      st = new StringTokenizer(t.substring(tid + 1), ";");
      while (st.hasMoreTokens()) m_lQueryColids.add( st.nextToken() );
      if ( m_lQueryColids.size()==0 )
          throw new IMException("The list of querycolids should not be empty in "+
              this.getClass().getName()+" "+desc+".");
      if ( tid>-1) {
       // there is a [qtable_]did part before the query colids
        s=  t.substring(0, tid);
        // The last "_" of the remaining prefix splits qtable from did, so the query table name may
        // contain "_" but the query id colid may not.
        tid=s.lastIndexOf("_"); // test if we have a query table ( qtable_did )
        if ( tid>-1 ) { // we have both query table and query id colid
            m_sQueryIDColid    = s.substring(tid + 1);
            m_sQueryTableName  = s.substring(0, tid);
        } else {
            m_sQueryIDColid    = s;
            m_sQueryTableName  = null;
        }
      } else { // only the query colids are given
        m_sQueryIDColid    =  null;
        m_sQueryTableName  = null;
      }
    }

    // b. getting the <AdjustColids>
      t= getProperty( ADJUST );
      if (t!=null && t.length()>0) {
        // adjust is only meaningful with query, because each adjust field is filled from the query
        // field at the same position.
        if ((m_lQueryColids==null) || (m_lQueryColids.size()==0)) throw new IMException(
        "The \""+ADJUST+"\" parameter requires a valid \""+QUERY+"\" parameter defined in "+
        this.getClass().getName()+" "+desc+".");
        st = new StringTokenizer( t,";"  );
        while ( st.hasMoreTokens() ){
            String adjustColid=st.nextToken();
            m_lAdjustColids.add(adjustColid);
        }
      }

    // c.
    if ((m_lQueryColids != null) && (m_lQueryColids.size()>0)) {
      Set queryFieldColIDs = new HashSet();
      if ( m_sQueryIDColid!=null) queryFieldColIDs.add(m_sQueryIDColid);
      queryFieldColIDs.addAll( m_lQueryColids );
      Set internalQueryLayoutTables =
      IMBaseFieldManager.staticGetTableNames(queryFieldColIDs);

      if ( m_sQueryTableName!=null) { // the Querytable is also specified ( qTable_did_dcolid )
        if ( ! internalQueryLayoutTables.contains(m_sQueryTableName))
              throw new IMException("The given query table does not contain "+
              "the query id field or one of the query fields"+
              " in "+this.getClass().getName()+" "+desc+".");
      } else { // the query table name was not specifed (did_dcolid), which table will act "Querytable?"
        // Without a named query table, exactly one table must hold the query id (if given) and all
        // query fields; none or several are both rejected.
        if ( internalQueryLayoutTables.size()==1)
           m_sQueryTableName=(String)internalQueryLayoutTables.iterator().next();
        else {
          if ( internalQueryLayoutTables.size()==0 )
             throw new IMException("No table contains "+
             ( m_sQueryIDColid!=null ? "the query id field and ":"")+ // add this to the the "no table" error message
               "all of the query fields ("+Helper.toString( m_lQueryColids )+")"+
               " in "+this.getClass().getName()+" "+desc+".");
          else
              throw new IMException("More than one table contains "+
                "the query id field and all of the query fields"+
                " in "+this.getClass().getName()+" "+desc+".");
        }
      }
      if ( m_sQueryIDColid!=null ) { // the queryID is passed from the xml
        if (!IMBaseFieldManager.staticGetTableNames(m_sQueryIDColid).contains(
           m_sQueryTableName))
           throw new IMException(
           "The query table does not contain the specified query ID field in "+
           this.getClass().getName()+" "+desc+".");
       } else { // the queryID was not in the xml, so we found the did
         // Without an explicit query id, the id is the query table field whose DBName equals the
         // content field's DBName, so m_sIDDbName must be resolved before this step.
         m_sQueryIDColid=getColidForDBNameAndTable(m_sIDDbName,m_sQueryTableName);
         if ( m_sQueryIDColid==null )
           throw new IMException("The query table does not contain any "
           +"fields with the DBName \""+m_sIDDbName+"\""+
           " in "+this.getClass().getName()+" "+desc+".");
       }

      // More adjust colids than query colids would leave getqueryURL without a query field to pair
      // with the extra ones.
      if (m_lQueryColids.size() < m_lAdjustColids.size() )
         throw new IMException("There should not be more adjust field than query field in "+
                            this.getClass().getName()+" "+desc+".");

      for(i=0;i<m_lQueryColids.size();i++) {
         String f1= m_lQueryColids.get( i );
         String f2= IMBaseFieldManager.staticGetDbName( f1 );
         m_lQueryDbNames.add( f2 );
         // Adjust colids given in the properties fill the first positions; once i reaches the list
         // size, each further query field gets an adjust colid appended, so the list grows by one
         // per step and i keeps matching its size. The result is one adjust colid per query field,
         // e.g. 3 query fields and 1 given adjust colid yields 2 derived ones.
         if ( i == m_lAdjustColids.size()   ) {  // still have adjust colids to fill
            String idIDColid= getColidForDBNameAndTable(f2,m_sIDTableName);
            if ( idIDColid==null )
              throw new IMException("The ID table ("+m_sIDTableName+") does not contain any "
                +"fields with the DBName \""+f2+"\""+
                " in "+this.getClass().getName()+" "+desc+".");
            m_lAdjustColids.add( idIDColid);
         }
      }

    } // if m_lqueryColids!=null

  } // checkProperties




//DATA ACCESS
//////////////////////////////////



 //// where clause of the quest



  protected String getMiscWhereClause() {
    return DBLDSWrapperNatSqlResult.createHideDeletedWhereClause(
	m_lDispTableNames.get(0)) +
        DBLDSWrapperNatSqlResult.createHideInternalWhereClause(
	m_lDispTableNames.get(0));
  }

  /** Override this method, to change the automatic where clause created,
   *  if you want to enter other restrictions
   */
  protected String getWhereClauseAnd(String value, DBLayoutDataSource dsl) {
    String queryString="";
    if  ( value !=null ) { // restrict to the given id
        // The value is quoted and escaped, so it always goes into the SQL as a string literal.
        queryString= " AND "+m_sDispIDDbName+"='"+escapeSql(value)+"'";
    }
    return queryString;
  }

  /** As getWhereClauseAnd(value, dsl); an override that puts a "?" into the clause appends its
   *  value to params, in order.
   */
  protected String getWhereClauseAnd(String value, DBLayoutDataSource dsl, List<String> params) {
    return getWhereClauseAnd(value, dsl);
  }

  /** Escapes quotes and backslashes (Helper.sqlEncode), so a value can be used inside an SQL
   *  string literal of MySQL.
   */
  private static String escapeSql(String value) {
    return Helper.sqlEncode(value);
  }

/** returns the Where clause by using "getWhereClauseAnd"
 *    (where clauses, which are separated by "AND'-s"
 */
  protected final String getWhereClause(String val,DBLayoutDataSource dsl,List<String> params){
    String queryString = getWhereClauseAnd(val,dsl,params);
    // The clause from getWhereClauseAnd always starts with " AND ", so dropping its first four
    // characters leaves a leading space after "where"; e.g. " AND id='5'" becomes "where id='5'".
    // An empty clause stays empty, so no bare "where" is emitted.
    if ( queryString.length()>0 ) queryString="where"+queryString.substring(4);
    return queryString;
  }


  //// from clause of the quest
  private String getFromClause(DBLayoutDataSource dsl, String parentTable) {
        StringBuffer s;
        String table=parentTable;
        if ( parentTable==null ) {
          table =  dsl.getTable();
          s = new StringBuffer( table );
        } else {
          String joinType =     " left";
          // an ancestor of the first display table is joined with an inner join,
          // e.g. : displaytable= InsuranceGroup and table= Insurer,
          // because every InsuranceGroup belongs to an Insurer.

          if ( dsl.isAncestor( table, m_lDispTableNames.get(0) ) ) joinType="";

          // Natural joins match tables on equally named columns, so joined tables must share their
          // key column names.
          s = new StringBuffer(" natural"+joinType+" join "+table);
        }
        Iterator it=dsl.getJoinedTableNames(table).iterator();
        while(it.hasNext()) {
           String s1=(String) it.next();
           // Recursion appends each joined child after its parent, giving the join order of the
           // data source tree.
           s.append(getFromClause(dsl,s1)); // recurse to the merged dataset table
        }
        return s.toString();
  } // getFrom


  /** Builds the from clause from the data source of the display tables.
   */
  protected final String getFromClause() {
    DBLayoutDataSource dsl =
           createDataSource(null,GenericUserList.getListType4Table(m_lDispTableNames.get(0)));
    return getFromClause(dsl,null);
  }


  /** Returns a select clause containg the proper fields
   *  Override to alter the automatically generated one
   */
  protected String getSelectClause() {
    StringBuffer selectString = new StringBuffer(m_sDispIDDbName);
    for(int i=0;i<m_lDispDbNames.size();i++) selectString.append(","+m_lDispDbNames.get(i));
    return selectString.toString();
  }
 /** Returns an order clause
   *  Override to alter the automatically generated one
   */
   protected String getOrderClause() {
     // Rows are sorted by the display columns in their given order; m_lDispDbNames is never empty
     // after checkProperties.
     StringBuffer orderString = new StringBuffer("order by "+m_lDispDbNames.get(0)); // by default we order by the first field
     for(int i=1;i<m_lDispDbNames.size();i++) orderString.append(","+m_lDispDbNames.get(i)); // and other fields is concatenated with a comma
     return orderString.toString();
   }





/**
 * Returns all display values [#id, dispval, first dispval];
 * the record with the id val is included in any case.
 */
  protected List<String[]> getAllDispVals(String val, DBLayoutDataSource dsl) {
      int listType;
      listType = GenericUserList.getListType4Table(
	      m_lDispTableNames.get(0));

      // Types without a known user list fall back to the plain SQL query, passing val as the extra
      // id to include.
      if (!LayoutDescriptor.getKnownListTypes().contains(listType))
	  return getDispVals(null,dsl,val); // new method only used for known list types!

      IMSession session = dsl.getSession();

      // retrieving informations about the userlist [from listtype] and creating the descriptor
      IMBaseFieldManager fm =
	  DBLayoutFactory.getDefaultFieldManager(LayoutDescriptor.getLD4ListType(listType).m_slayoutType);
      DBLayoutDataSource dsldscr =
	  createDataSource(dsl.getSession(), listType);

      TableDescriptor tabledscr = new
	  TableDescriptor(null,true,true,true,false);
      TableProperties props = new TableProperties();
      WorklistTableParams tparams = new
	  WorklistTableParams(session,
			      session.getProfileUser(),
			      session.regRights.indexOf(65)>-1,
			      session.isDedicatedWs() || session.isRegisteredViewer());
      tparams.setDefaultPage(1);
      // Page 1 with page size -1 is used to read all matching records in one pass.
      tparams.setDefaultPageSize(-1);

      // A set is used so the id colid is requested only once even if it is also a display colid.
      Set tfields = new HashSet();
      tfields.addAll( m_lDispColids );
      tfields.add(m_sDispIDColid);
      tparams.setFieldsDirectly((String[]) tfields.toArray(new String[0]));
      tparams.setSortsDirectly(new String[]{"a_"+ m_lDispColids.get( 0 )});
      tparams.setFiltersDirectly(new Properties());
      tabledscr.setFieldManager(fm);
      tabledscr.setTableParams(tparams);
      tabledscr.setTableProperties(props);
      tabledscr.setSortDepth(3);

      //////////////////////////////////////////////////////////////////////////////
  try {
      DBLDSWrapperNatSqlResult wdsl =
          new DBLDSWrapperNatSqlResult(tabledscr,dsldscr,DBLDSWrapperNatSqlResult.HIDEDELETED);

      wdsl.setRequiredFields(m_lDispColids.toArray(new String[0]));
      wdsl.setSkipMainIDField(true);

      // The base restriction is combined with an OR on val, so the currently stored record stays
      // in the list even when the restriction would hide it.
      List<String> params = new ArrayList<String>();
      StringBuffer queryString= new StringBuffer( getWhereClauseAnd(null,dsl,params) );
      if  ( val !=null ) {
          queryString.append( "  OR "+m_sDispIDDbName+"='"+escapeSql(val)+"'");
      }
      wdsl.addToWhereClause(queryString.toString(), params);
      Set externTables = new HashSet();
      externTables.addAll(m_lDispTableNames);
      wdsl.addToWhereClauseTables(externTables);

    // now constructing the disp vals "DispCol1/DispCol2..[..]", #id
    List result = new ArrayList();
    Set codes= new HashSet();
    while ( wdsl.next() ) {
      String id = wdsl.getValue(m_sDispIDColid);
      // Joins can return the same id several times; only its first row is kept so each id appears
      // once in the choice list.
      if ( codes.contains(id) ) continue; // skip rows with an id already seen
      codes.add(id);
      StringBuffer s = new StringBuffer();
      for(int i=0;i<m_lDispColids.size();i++) {
        String dispColid = m_lDispColids.get(i);
        s.append("/"+(m_lDispColTypes.get(i).displayText( wdsl.getValue(dispColid) )));
      }
      // Each entry is {id, all display values joined by "/", first display value}; e.g. values
      // "Smith" and "John" give "Smith/John" and "Smith".
      result.add( new String [] {id, s.substring(1), ( m_lDispColTypes.get( 0 )).displayText( wdsl.getValue( m_lDispColids.get( 0 ) ) )} );
    }
    return result;
  } catch(IMException e) { throw new RuntimeException(Helper.throwable2String(e));}
  }


/**
 * Returns the dispvals [#id, dispval, first dispval]
 * - if the "val" is null, we return all, regardless to have a set restriction
 *   (e.g. if you have two Liver segments, one visible one not, and you still
 *         want to view the text for the hidden one later,
 *         then use at resultview val==null
 * @param val of the foreign record
 * @param dsl a main DBLayoutDataSource
 */
  protected List<String[]> getDispVals(String val,DBLayoutDataSource dsl) {
      return getDispVals(val, dsl, null);
  }

/**
 * Returns the dispvals [#id, dispval, first dispval]
 * - if the "val" is null, we return all, regardless to have a set restriction
 * @param val of the foreign record
 * @param dsl a main DBLayoutDataSource
 * @param optional an additional id to include, if val restricts the result
 */
  protected List<String[]> getDispVals(String val,DBLayoutDataSource dsl, String optional) {
    List<String> params = new ArrayList<String>();
    String queryString = getWhereClause(val,dsl,params);
    // The extra id is only ORed in when a where clause exists; without one all rows are returned
    // already.
    if  ( optional !=null && queryString.length()>0 ) {
        queryString+= " OR "+m_sDispIDDbName+"='"+escapeSql(optional)+"'";
    }
    // The clauses are concatenated in the order select, from, where, order; getWhereClause yields
    // either "" or a clause starting with "where".
    String query = "select "+getSelectClause()+" from "+getFromClause()+" "+
                   queryString+ " "+getOrderClause();

    Helper.DEBUG("ForeignIDInputMacro.getDispVals", "val: " + val);
    Helper.DEBUG("ForeignIDInputMacro.getDispVals", "query: " + query);

    List result = new ArrayList();

    // important is, that we have to copy the values from the resultset
    // in each i iteration (and not store them in a resultset between the
    // consequent iteration. (see JavaDoc for resultSet close()

    try {
      PreparedStatement stmt = IMEnv.getDB().prepareStatement(query);
      for (int i = 0; i < params.size(); i++) stmt.setString(i + 1, params.get(i));
      ResultSet rset = stmt.executeQuery();
      // Values are copied out of the ResultSet for each row, so the returned list does not depend
      // on the result set afterwards.
      while (rset.next()) {
        String id = rset.getString(m_sDispIDDbName);
        StringBuffer s = new StringBuffer();
        for(int i=0;i<m_lDispDbNames.size();i++) {
          String dispDbName = m_lDispDbNames.get(i);
          // the values are read through IMType.getValueFromRS
          s.append("/"+(m_lDispColTypes.get(i).displayText(IMType.getValueFromRS(rset,dispDbName))));
        }
        result.add( new String [] {id, s.substring(1), ( m_lDispColTypes.get( 0 )).displayText(IMType.getValueFromRS(rset,m_lDispDbNames.get(0)))} );
      }
      return result;
    } catch(SQLException e) {
      throw new RuntimeException("The query "+query+" caused: "+Helper.throwable2String(e));
    }
  }


////////////////////////////////////////////////////////////////////////////
//DEFINITION OF THE QUERYING EVENT REGARDING THE LAYOUT FIELDS
/////////////////////////////////////////////////////////////
protected String getqueryURL(LayoutDataSource dsl) {
  StringBuffer queryString;
  // Without adjust fields there is nothing to fill from the query, so no URL is built.
  if ( (m_lAdjustColids == null) || (m_lAdjustColids.size()<=0)) return null;
  queryString = new StringBuffer ("cTable="+m_sQueryTableName);
  queryString.append("&cFilterField="+m_sQueryIDColid);
  for(int i=0;i<m_lAdjustColids.size();i++) {
    // each query field is paired with the form input name of its adjust field
    String thisFieldName= dsl.getFormInputName(new FieldPointer(m_sIDTableName,
       m_lAdjustColids.get(i)));
    // Adjust colids and query colids are paired by index, so the adjust list must not be longer
    // than the query list, as checkProperties enforces.
    queryString.append("&cQField="+m_lQueryColids.get(i)+"_"+Helper.URLEncode(thisFieldName));
  }

  // cFilterValue is left open at the end; the generated script adds the chosen value when calling
  // updateOtherFields.
  queryString.append("&cFilterValue=");
  return queryString.toString();
}


/** Gives a table cell with a button for the user so that he can create a new entity.
 */

    private String addNewButton(LayoutDataSource dsl,String inputName,String page,String label) {

    StringBuffer aStr =new StringBuffer("");
    aStr.append("<td>&nbsp;&nbsp;");
    aStr.append("<A HREF=\"javascript:doSubmitWithFieldName(self.document.saveForm,"
                +"'New"+page+"','"+inputName+"');\"> ");
    aStr.append(JSHelper.getJsButton(dsl.getSession(), "newButton", 0, 0, "Create New "+label, "Create New "+label) );
    aStr.append("</a></td>\n");
    return aStr.toString();
  }
						
    
    protected String checkForAddNew(String displayMode,
				    LayoutDataSource dsl,String inputName) {
	StringBuffer aStr = new StringBuffer("");
	// The button only appears in editonly mode with addnew set to "true".
	if (!(("true".equals(m_addNew)) && (displayMode.equals("editonly")))) return aStr.toString();
	IMSession session = dsl.getSession();
	// Correction mode, by current or original operation, never offers creation of new records.
	if ( "NewCorrection".equals( session.imRequest.getVal("cOp") ) ||
	      "NewCorrection".equals( session.imRequest.getVal("cOpOrig") ) ) return "";
	// no new/import... buttons if we are in correction mode
	// do not allow editing referrer/insurer if not registrar or right for refferer/insurer
	boolean registrar = session.hasRight("A");
	// Only the Patient, Referrer and Insurer tables get a button; referrer and insurer also need
	// registrar rights or their own right.
	if (IMEnv.getEnv("SCHEDULERPATIENTTBL").equals( m_lDispTableNames.get(0) )) {
	    aStr.append(addNewButton( dsl,inputName,"Patient","Patient"));
	} else if (IMEnv.getEnv("SCHEDULERREFERRERTBL").equals(m_lDispTableNames.get(0)) ) {
	    // allow referrer edit only if registrar or r rights
	    if (registrar || session.hasRight("r")) {
		aStr.append(addNewButton( dsl,inputName,"Referrer","Referring Physician"));
	    }
	} else if (IMEnv.getEnv("SCHEDULERINSURERTBL").equals(m_lDispTableNames.get(0)) ) {
	    // allow insurer edit only if registrar or i rights
	    if (registrar || session.hasRight("i")) {
		aStr.append(addNewButton( dsl,inputName,"Insurer","Insurance Provider" ));
	    }
	}
	return aStr.toString();
    } // checkForAddNew


/**
 * this is not only for display, but also for the inputForm. at this method we create
 * the javaScripts to submit a query
 * @param indent the indentation (not used)
 * @param displayMode editonly for the input form
 * @param dsl  LayoutdataSource object
 * @param trStyle the row style (not used)
 * @return the combobox HTML tag (<select>..</select> combination, or the display text
 */
  public String getHtml(String indent, String displayMode, LayoutDataSource dsl,String trStyle) {
    if (!(dsl instanceof DBLayoutDataSource))
      throw new RuntimeException(this.getClass().getName()+" should be used with a DBLayoutDataSource.");

    Helper.DEBUG("ForeignID","m_sIDTableName: "+m_sIDTableName+" - m_sIDColid: "+m_sIDColid);
    String val = dsl.getValue(new FieldPointer(m_sIDTableName, m_sIDColid));
    if (displayMode.equals("editonly") &&
        dsl.isEditable( new FieldPointer(m_sIDTableName, m_sIDColid))) {

        StringBuffer result = new StringBuffer("") ;

        String inputName = dsl.getFormInputName(new FieldPointer(m_sIDTableName, m_sIDColid));
        // add an empty value to the choice list if no value is set
        boolean empty = ( val == null ) || ( val.length() == 0 );
        List dispTextValues = getAllDispVals(val, (DBLayoutDataSource)dsl);
        // An empty first entry "---" lets the select show that no value is set yet; it is inserted
        // after the query so it always comes first.
        if ( empty ) {
            dispTextValues.add( 0, new String [] { "", "---" } );
        }
        String values[] = new String[dispTextValues.size()];
        String names[] = new String[dispTextValues.size()];
        for(int i=0;i<dispTextValues.size();i++) {
          values[i] = ( (String[])dispTextValues.get(i) )[0];
          names[i] = ( (String[])dispTextValues.get(i) )[1];
        }

        Properties properties = new Properties();
        properties.setProperty( "strictRange", "true" );        // only the given values are possible
        StringBuffer jscript=new StringBuffer("");

        if ((m_lAdjustColids != null) && (m_lAdjustColids.size()>0)) {
	    // here we set an additional javascript action on the change event of the combobox,
	    // which fills the other fields from the query
            // replace "_" by "__" and "#" by "_" to get a valid function name
	    String adjfcts="adjust"+Helper.replace(Helper.replace(inputName,"_","__"),"#","_");
            properties.setProperty( "onChangeUrl", "javascript:"+adjfcts+"();" );     // no button
            jscript.append("\n<script language=\"javascript\">\n");
            jscript.append("  function "+adjfcts+"() {\n");
            jscript.append("    value= getValue_selectQE('"+inputName+"');\n");
            jscript.append("    query= \""+getqueryURL(dsl)+"\";\n");
	    jscript.append("    updateOtherFields(value, query);\n");
	    // With refresh the form is resubmitted after adjusting; otherwise the empty first line is
	    // removed so "---" cannot be chosen again.
	    if (m_bshouldRefresh) {
		jscript.append("    doSubmit(self.document.saveForm,'"+m_sRefreshOperation+"');\n");
	    }
	    else if (empty) {
		// without refresh, the empty first line is removed after a value was chosen
		jscript.append("    removeEmptyLine('"+inputName+"');\n");
	    }
	    jscript.append("  }\n</script>\n");
	}
	else
	  if (m_bshouldRefresh) properties.setProperty( "onChangeUrl", "javascript:refresh(self.document.saveForm,this,'"+m_sRefreshOperation+"')" );


        StringBuffer inputfields = new StringBuffer("") ;
          inputfields.append(jscript);
          inputfields.append("<table cellpadding=0 cellspacing=0><tr><td>");
          inputfields.append(IMType.inputSelect(inputName, val, values, names, properties,false,false).toString());
          inputfields.append("</td>");
        	  ////////////////////////
                  inputfields.append( checkForAddNew(displayMode,dsl,inputName) );
                  ///////////////////////
                  inputfields.append( "</tr></table>" );

          return result.append(inputfields).toString();
    }
    // here we have the case, where we need to create the ResultViewOnly query
    // to form the proper full text of the field(s) to be shown from the reference table
    // Note: if val is null or empty, then the query is not run
    if (val==null || val.length()==0) return "&nbsp;";

    // displayall shows all display values joined by "/", otherwise only the first display value;
    // the first row is the one matching val, since the where clause restricts on it. An id
    // without a foreign record is shown as it is.
    List<String[]> dispVals = getDispVals(val, (DBLayoutDataSource)dsl);
    if (dispVals.isEmpty()) return Helper.htmlEncode(val);
    return Helper.htmlEncode(dispVals.get(0)[m_bdisplayAll ? 1 : 2]);
  } // getHtml

    public void init() throws IMException {}

    protected String getFieldName() {
	return getFieldUIName(m_sIDColid);
    }

    protected String getValue(LayoutDataSource dsl) {
	return dsl.getValue(new FieldPointer(m_sIDTableName, m_sIDColid));
    }

  @Override
  public FieldPointer getFieldPointer() {
    return new FieldPointer(m_sIDTableName,m_sIDColid);
  }


 public String getFocusID(DBLayoutDataSource lds) {
   return null;
 }


}
