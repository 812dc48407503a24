package mellevex.layout.datasource;

import mellevex.imsession.IMSession;
import mellevex.layout.LayoutRoot;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.layout.datasource.pointer.StrictFieldPointer;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ContainerDataSource is an implementation of LayoutDataSource that controls a number of
 * DBLayoutDataSources. ContainerDataSource also links its children through their
 * dependencies, so that each child is queried consistently with the other children.
 */
public class ContainerDataSource implements LayoutDataSource
{
    /** Operating mode: values are read directly from the children. */
    public static final int OM_NORMAL = 0;
    /** Operating mode: values are read and cached, and macro aggregates are registered. */
    public static final int OM_CACHING = 1;
    /** Operating mode: values are served from the cache only. */
    public static final int OM_CACHED = 2;
    int i_operatingMode = OM_NORMAL;

    private final LayoutRoot    m_root;
    private final Map <SourcePointer , 	   DataSourceTable		  		> m_DSTMap		    = new HashMap <SourcePointer 	     , DataSourceTable		   	    > ();
    private final Map <FieldInstancePointer, ValueWrapper         		> m_valueCache	 	= new HashMap <FieldInstancePointer, ValueWrapper         		> ();
    private final Map <DSTContext      	   , String []			  		> m_rowIDsMap  	 	= new HashMap <DSTContext      	   	 , String []			  		> ();
    private final Map <SourcePointer 	   , Integer		 		  		> m_repeatPointerMap= new HashMap <SourcePointer 	     , Integer		 		  		> ();
    private final Map <SourcePointer 	   , FieldPointer		 		  		> m_idFieldMap	 	= new HashMap <SourcePointer 	     , FieldPointer		   	        > ();
    private final Map <String 			   , DBLayoutDataSource		  		> m_children 	 	= new HashMap <String 				 , DBLayoutDataSource		  		> (); // ID versus datasource
    /** The current context of each registered source table. */
    private final Map <SourcePointer 	   , DSTContext				  		> m_contextMap	 	= new HashMap <SourcePointer 	     , DSTContext				  		> ();

    /**
     * Maps each aggregate field in the layout to its handler.
     */
    private final Map <StrictFieldPointer  , AggregateHandler       		> m_callerAggregateMap = new HashMap <StrictFieldPointer, AggregateHandler  		> ();
    /**
     * Maps an aggregated macro ID to every handler that aggregates it. One macro can feed several
     * displays.
     */
    private final Map <String 			   , Set <AggregateHandler>		  	> m_referencedAggregateMap = new HashMap <String 	   , Set <AggregateHandler>	    > ();

    private final IMSession		   	  		m_is;
  
    /**
     * Creates new ContainerDataSource that is specific for a particular session and LayoutRoot.
     *
     * @param is    the session
     * @param root  the layout root
     */
    public ContainerDataSource(IMSession is, LayoutRoot root)
    {
        m_is              = is;
        m_root            = root;
        
        // With no aggregates the source stays in OM_NORMAL and skips the caching pass.
        Set s_cont = root.getContainedAggregates();
        if (s_cont.size() == 0)
        { return; }
        
        Iterator i = s_cont.iterator();
        StrictFieldPointer key;
        AggregateHandler   value;
        while (i.hasNext())
        {
            key   = (StrictFieldPointer)i.next();
            value = new AggregateHandler(key);
            
            m_callerAggregateMap.put(key  , value);
            
            if (!m_referencedAggregateMap.containsKey(value.m_sAggregatedID))
            { m_referencedAggregateMap.put(value.m_sAggregatedID, new HashSet <AggregateHandler> ()); }
            m_referencedAggregateMap.get(value.m_sAggregatedID).add(value);
        }

        // Perform - in caching mode - an update of all macros. This will allow all 
        // relevant field value-aggregate relations to be registered.
        i_operatingMode = OM_CACHING;
        root.getHtml("", "viewonly", this);

        // Reset all counters.
        i = m_callerAggregateMap.values().iterator();
        while (i.hasNext())
        { ((AggregateHandler)i.next()).reset(); }

        // Switch caching on.
        i_operatingMode = OM_CACHED;
    }
  
    /**
     * Adds a new DBLayoutDataSource to this ContainerDataSource.
     *
     * @param sID       A unique ID of the data source being added.
     * @param dsn       The data source being added.
     * @param m_targets Fields whose sources the new data source depends on.
     */
    public void addDataSource(String sID, DBLayoutDataSource dsn, Set <FieldPointer> m_targets)
    {
        if (m_children.containsKey(sID))
        { throw new RuntimeException("Trying to add dataSource with an already existing ID: " + sID); }

        // Key for the new source's main table. Each joined table is keyed by the same source ID
        // plus its own table name.
        SourcePointer m_ID = new SourcePointer(sID, dsn.getTable());

        DataSourceTable m_new = new DataSourceTable(m_ID);
        m_DSTMap.put(m_ID, m_new);

        // Every target must belong to an already registered source, so sources have to be added in
        // dependency order.
        Iterator i = m_targets.iterator();
        SourcePointer m_source;
        DataSourceTable m_base;
        while (i.hasNext())
        {
            m_source = ((FieldPointer)i.next()).m_source;
            if (!m_DSTMap.containsKey(m_source))
            { throw new RuntimeException("Unresolved dependency: " + m_ID + " depends on unregistered datasource " + m_source); }

            m_base = m_DSTMap.get(m_source);
            m_new.m_bases.add(m_base);
            m_base.m_dependants.add(m_new);
        }

        registerChildren(dsn, m_ID);

        m_children.put(sID, dsn);
        setRepeatPointer(m_ID, 0);

        // Set the new currentContext.
        m_contextMap.remove(m_ID);
        m_contextMap.put  (m_ID, getCurrentContext(m_ID));
    }

    /**
     * Recursive method for registering all joined tables of a data source.
     */
    private void registerChildren(DBLayoutDataSource dsn, SourcePointer pIDofCurrent)
    {
        Iterator i_children = dsn.getJoinedTableNames(pIDofCurrent.m_stable).iterator();
        DataSourceTable m_current = m_DSTMap.get(pIDofCurrent);
        DataSourceTable m_child;
        SourcePointer child;

        String sChild;
        while (i_children.hasNext())
        {
            sChild = (String)i_children.next();
            child = new SourcePointer(pIDofCurrent.m_sDsnID, sChild);
            m_child = new DataSourceTable(child);
            m_DSTMap.put(child, m_child);
            m_current.m_dependants.add(m_child);
            m_child.m_bases.add(m_current);

            registerChildren(dsn, child);
        }

        return;
    }

    public void removeDataSource(String sID)
    {
        if (!m_children.containsKey(sID))
        { throw new RuntimeException("Trying to remove a non-existing dataSource: " + sID); }

        m_children.remove(sID);

        return;
    }

    /**
     * Retrieves a DBLayoutDataSource as registered child of the ContainerDataSource.
     *
     * @return the DBLayoutDataSource corresponding with the ID passed.
     *
     * @param sID The String ID of the dataSource being obtained.
     */
    public DBLayoutDataSource getDataSource(String sID)
    {
        return m_children.get(sID);
    }

    /**
     * Aggregate fields may have no source ID. Every other field must name one.
     */
    private void checkField(FieldPointer field)
    {
        if (field.m_sAggregateFunction == null &&
                field.m_source.m_sDsnID == null)
        { throw new RuntimeException("ContainerDataSource called with FieldPointer containing null DsnID: " + field); }

        return;
    }

    private void checkSource(SourcePointer source)
    {
        if (source.m_sDsnID == null)
        { throw new RuntimeException("ContainerDataSource called with SourcePointer containing null DsnID."); }

        return;
    }

    private DSTContext getCurrentContext(SourcePointer source)
    {
        if (m_contextMap.containsKey(source))
        { return m_contextMap.get(source); }
        return new DSTContext(m_DSTMap.get(source), this);
    }

    public  String	 	 	   getIDFieldVal(SourcePointer source)
    {
        return getValue(getIDField(source));
    }

    /**
     * Caches the ID field per table. In OM_CACHED mode a table missing from this cache cannot be
     * resolved, so the call throws.
     */
    private FieldPointer		getIDField	(SourcePointer source)
    {
        if (!m_idFieldMap.containsKey(source)) 
        {
            if (i_operatingMode == OM_CACHED			    )
            { throw new RuntimeException("ID Field of table " + source + " missing from cache."); }

            FieldPointer field = m_children.get(source.m_sDsnID).getIDField(source.m_stable);
            m_idFieldMap.put(source, new FieldPointer(source, field.m_sfieldID));
        }

        return m_idFieldMap.get(source);
    }

    public String getFormInputName(FieldPointer field)
    {
        // Only valid in OM_NORMAL mode, since the cache does not hold form names.
        if (i_operatingMode > OM_NORMAL		)
        { throw new RuntimeException("Invalid call in cached mode."); }

        checkField(field);
        return m_children.get(field.m_source.m_sDsnID).getFormInputName(field);
    }

    public int getRepeatCount(SourcePointer source)
    {
        checkSource(source);

        // In cached mode the repeat count is the number of row IDs recorded for the current
        // context during the caching pass.
        if (i_operatingMode == OM_CACHED)
        { return m_rowIDsMap.get(getCurrentContext(source)).length; }

        return m_children.get(source.m_sDsnID).getRepeatCount(new SourcePointer(source.m_stable));
    }

    public int getRepeatPointer(SourcePointer source)
    {
        checkSource(source);

        if (i_operatingMode == OM_CACHED) 
        { return m_repeatPointerMap.get(source).intValue(); }

        return m_children.get(source.m_sDsnID).getRepeatPointer(new SourcePointer(source.m_stable));
    }

    public void setRepeatPointer(SourcePointer source, int pointer)
    {
        setRepeatPointer(source, pointer, false);
    }
  
    private final Map <SourcePointer, Set<String>>	m_joinTableNamesMap	= new HashMap <SourcePointer, Set<String>> ();
    private Set<String> getJoinedTableNames(SourcePointer source) 
    {
        Set<String> s_joins = null;
        
        if (m_joinTableNamesMap.containsKey(source))
        { s_joins =  m_joinTableNamesMap.get(source); }
        else
        {
            if (i_operatingMode == OM_CACHED)
            { throw new RuntimeException("Uncached referencedTableSet."); }
            s_joins = m_children.get(source.m_sDsnID).getJoinedTableNames(source.m_stable);
            m_joinTableNamesMap.put(source, s_joins);
        }
        
        return s_joins;
    }

    /**
     * Walks every row to collect its ID value, then restores the child's pointer so the walk
     * leaves the rendering position unchanged.
     */
    private String [] getAllRowIDs(SourcePointer source)
    {
        List <String> l = new ArrayList <String> ();
        int i_oldPointer;
        DBLayoutDataSource dsdn = m_children.get(source.m_sDsnID);
        i_oldPointer = dsdn.getRepeatPointer(source);
        for (int i = 0; i < dsdn.getRepeatCount(source); i++)
        { 
            dsdn.setRepeatPointer(source, i);
            l.add(dsdn.getValue(getIDField(source)));
        }
        m_children.get(source.m_sDsnID).setRepeatPointer(source, i_oldPointer);

        return l.toArray(new String [0]);
    }

    /**
     * bprimary marks the recursive reset of joined tables. That reset only updates the cached
     * pointers, because the child moves its own joined tables, and it does not advance aggregates
     * a second time.
     */
    private void setRepeatPointer(SourcePointer source, int pointer, boolean bprimary)
    {
        checkSource(source);

        if (i_operatingMode != OM_CACHED &&
                !bprimary)
        { m_children.get(source.m_sDsnID).setRepeatPointer(new SourcePointer(source.m_stable), pointer); }

        if (i_operatingMode == OM_CACHING)
        {
            DSTContext context = getCurrentContext(source);
            // Row IDs are recorded once per context. They are needed later to turn a cached
            // pointer back into a row ID.
            if (!m_rowIDsMap.containsKey(context))
            {
                m_rowIDsMap.put(context, getAllRowIDs(source));
            }
        }

        if (i_operatingMode != OM_NORMAL)
        {
            m_repeatPointerMap.put(source, new Integer(pointer));
            // Joined tables restart at their first row.
            Iterator i = getJoinedTableNames(source).iterator();
            while (i.hasNext())
            { setRepeatPointer(new SourcePointer(source.m_sDsnID, (String)i.next()), 0, true); }

            if (!bprimary)
            {
                // A primary pointer move may start a new display step in every aggregate.
                Iterator i2 = m_callerAggregateMap.values().iterator();
                while (i2.hasNext())
                { ((AggregateHandler)i2.next()).pointerAltered(); }
            }
        }

        return;
    }

    /**
     * @return the IMSession that is linked to this data source.
     */
    public IMSession getSession()
    {
        return m_is;
    }

    /**
     * @return the LayoutRoot
     */
    public LayoutRoot getRoot()
    {
        return m_root;
    }

    /**
     * Retrieves the value of a field from the ContainerDataSource. If
     * no value exists, null is returned.
     *
     * <p>In caching mode, values are stored per row so that they can be
     * served from the cache in cached mode.
     *
     * @return a String representing the value of the field being obtained,
     *         or null if there is none.
     *
     * @param field the field being obtained
     */
    public String getValue(FieldPointer field)
    {
        checkField(field);

        if (field.m_sAggregateFunction != null)
        {
            // Aggregate fields are served by their handler in every mode, never from the children.
            AggregateHandler value = m_callerAggregateMap.get(new StrictFieldPointer(field));
            return value.getValue();
        }

        // An empty table gives null before any row-ID lookup, which would fail on an empty array.
        if (getRepeatCount(field.m_source) < 1)
        {
            return null;
        }

        ValueWrapper value = null;
        FieldInstancePointer fip = null;
        if (i_operatingMode == OM_CACHED ||
            i_operatingMode == OM_CACHING  )
        {
            String sRowID = null;
            if (i_operatingMode == OM_CACHED)
            {
                DSTContext context = getCurrentContext(field.m_source);
                if (!m_rowIDsMap.containsKey(context))
                { throw new RuntimeException("RowID could not be determined."); }

                // Under OM_CACHED the row is found through the cached row-ID array at the cached
                // pointer. The child source is not touched.
                sRowID = m_rowIDsMap.get(context)[getRepeatPointer(field.m_source)];
            }
            else
            {
                sRowID = m_children.get(field.m_source.m_sDsnID).getIDFieldVal(field.m_source.m_stable);
            }

            if (sRowID == null)
            {
                Helper.DEBUG("ContainerDataSource.", "field=" + field);
                return null;
            }

            // The ID field's value is the row ID itself, so it is neither looked up nor cached.
            if (getIDField(field.m_source).m_sfieldID.equals(field.m_sfieldID))
            { value = new ValueWrapper(sRowID); }
            else
            {
                fip = new FieldInstancePointer(field, sRowID);

                if (m_valueCache.containsKey(fip))
                {
                    value = m_valueCache.get(fip);
                    if (value == null)
                    { throw new RuntimeException("field=" + fip); }
                }
                else if (i_operatingMode == OM_CACHED)
                { throw new RuntimeException("Field missing from cache: " + fip); }
            }
        }

        // In OM_CACHING, fip is null only for the ID field, so that value is stored under a null
        // key, which HashMap allows.
        if (value == null)
        {
            value = new ValueWrapper(m_children.get(field.m_source.m_sDsnID)
                    .getValue(field));

            if (i_operatingMode == OM_CACHING)
            { m_valueCache.put(fip, value); }
        }

        // Only the caching pass feeds aggregates. In cached mode their totals are already
        // complete.
        if (i_operatingMode == OM_CACHING				  &&
            field.m_container != null						  &&
            m_referencedAggregateMap.containsKey(field.m_container.getID()))
        {
            Iterator i = m_referencedAggregateMap.get(field.m_container.getID()).iterator();
            while (i.hasNext())
            { ((AggregateHandler)i.next()).macroAccessed(value.m_sValue); }
        }

        return value.m_sValue;
    }

    /**
     * Retrieves the value of a field from the ContainerDataSource. If
     * no value exists, the default is returned.
     *
     * @return a String representing the value of the field being obtained,
     *         or the passed default value.
     *
     * @param field     the field being obtained
     * @param sdefault  A String to be returned if the field does not have a value.
     */
    public String getValue(FieldPointer field, String sdefault)
    {
        String sval = getValue(field);
        if (sval == null)
        { return sdefault; }

        return sval;
    }

    public boolean isEditable(FieldPointer field)
    {
        if (i_operatingMode > OM_NORMAL		)
        { throw new RuntimeException("Invalid call in cached mode."); }

        checkField(field);
        return m_children.get(field.m_source.m_sDsnID).isEditable(field);
    }
    
    /** 
     * @return the current operating mode ({@link #OM_NORMAL}, {@link #OM_CACHING}
     *         or {@link #OM_CACHED}).
     */
    public int getOperatingMode()
    { return i_operatingMode; }
}
