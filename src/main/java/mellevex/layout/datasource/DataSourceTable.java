package mellevex.layout.datasource;

import mellevex.layout.datasource.pointer.SourcePointer;

import java.util.HashSet;
import java.util.Set;

/**
 * A table of a registered data source, linked to the tables it depends on
 * and to the tables that depend on it.
 */
class DataSourceTable
{
    /** Unique identifier for this DataSourceTable. */
    public final SourcePointer m_ID;
    
    /** Links to all DataSourceTables that return records required as ID for the present table. */
    public Set <DataSourceTable> m_bases = new HashSet <DataSourceTable> ();
    /** Links to all DataSourceTables that depend on the present table. */
    public Set <DataSourceTable> m_dependants = new HashSet <DataSourceTable> ();

    /**
     * Creates new DataSourceTable.
     */
    public DataSourceTable(SourcePointer tableID)
    {
        super();

        // A null ID would break equals and hashCode.
        if (tableID == null)
        { throw new RuntimeException("Invalid DataSourceTable instantiation: ID is null."); }

        m_ID = tableID;
    }

    public boolean equals(Object o)
    {
        if (o == null ||
            !(o instanceof DataSourceTable))
        { return false; }
        
        return m_ID.equals(((DataSourceTable)o).m_ID);
    }

    public int hashCode()
    { return m_ID.hashCode(); }
    
    public String toString()
    { return "DataSourceTable(" + m_ID + ")"; }
}
