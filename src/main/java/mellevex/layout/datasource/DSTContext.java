/*
 * Captures the current ID value of each base table of one source table, so two snapshots taken at
 * the same base rows are equal and can serve as a map key.
 */
package mellevex.layout.datasource;

import mellevex.layout.datasource.pointer.RecordPointer;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.util.Helper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/** The records of the base tables that a DataSourceTable currently
  * depends on, identified by their ID field values. */
class DSTContext
{
    private final DataSourceTable      m_dst;
    private final Set <RecordPointer>  m_context;

    public DSTContext(DataSourceTable dst, ContainerDataSource cds)
    {
        m_dst = dst;
        m_context = new HashSet <RecordPointer> ();
        Iterator i = dst.m_bases.iterator();
        DataSourceTable dstbase;
        SourcePointer spbase;
        String base_record;
        // Reads each base's current ID value through the container; a base whose value is null is
        // left out of the set.
        while (i.hasNext())
        {
            dstbase = (DataSourceTable)i.next();
            spbase = dstbase.m_ID;
            base_record = cds.getIDFieldVal(spbase);
            if (base_record != null)
            { m_context.add(new RecordPointer(spbase, base_record)); }
        }
    }

    public boolean equals(Object o)
    {
        if (o == null			    ||
            !(o instanceof DSTContext))
        { return false; }

        DSTContext oppo = (DSTContext)o;
        // Both the table and the set of base records must match; set equality does not depend on
        // order.
        return this.m_dst	.equals(oppo.m_dst   ) &&
               oppo.m_context.equals(this.m_context);
    }

    public int hashCode()
    { return m_dst.hashCode() + m_context.hashCode(); }

    public String toString()
    { return "DSTContext(" + m_dst + ", " + Helper.toString(m_context) + ")"; }
}
