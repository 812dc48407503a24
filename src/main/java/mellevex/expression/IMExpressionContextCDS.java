/*
 * Resolves expression variable names against a container's data source. getType and getValue first
 * ask the base context; only names it does not resolve become field pointers on the container.
 * getType records each such pointer in the used-field set and reports a type: number, datetime or
 * string. getValue reads the value from the data source and pads date-only and time-only values
 * into one date_time form. The container-only constructor leaves m_cds null, so getValue's field
 * lookup needs the two-argument constructor.
 */
package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.ContainerDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.types.date.IMTypeTM;
import mellevex.types.number.IMTypeNumber;

import java.util.HashSet;
import java.util.Set;

// ===============================
// = Expression Context using CDS =
// ===============================
public class IMExpressionContextCDS extends IMExpressionContext
{
    protected ContainerDataSource m_cds           = null;
    protected LayoutPart        m_container     = null;
    /**
     * Filled only by getType and never cleared here; which pointers count as duplicates depends on
     * FieldPointer's equality.
     */
    protected Set<FieldPointer> m_usedFields    = new HashSet<FieldPointer>();
    
    public IMExpressionContextCDS(ContainerDataSource cds, LayoutPart container)
    {
        m_cds       = cds;
        m_container = container;
    }
    
    public IMExpressionContextCDS(LayoutPart container)
    {
        m_container = container;
    }
    
    public Set<FieldPointer> getUsedFields()
    {
        return m_usedFields;
    }
    
    public String getType(String name) throws IMException
    {
        String super_ret = super.getType(name);
        if ( super_ret != null )
            return super_ret;
        FieldPointer fp = new FieldPointer(m_container, name);
        m_usedFields.add(fp);
        // The aggregate check comes before the column type, so any aggregated field is typed as a
        // number whatever its column's own type is.
        if ( fp.m_sAggregateFunction != null )
            return "number";
        IMType type = IMType.getTypeForColid(fp.m_sfieldID);
        // A type that is neither date-time nor number, or no type at all (instanceof is false on
        // null), falls back to string.
        if ( type instanceof IMTypeDA_TM )
            return "datetime";
        else if ( type instanceof IMTypeNumber )
            return "number";
        return "string";
    }
    
    public String getSQL(String name) throws IMException
    {
        // Throws an unchecked exception, so handlers for IMException do not catch it.
        throw new RuntimeException("IMExpressionContextCDS should not be used in SQL related operation.");
    }
    
    public String getValue(String name) throws IMException
    {
        String super_ret = super.getValue(name);
        if ( super_ret != null )
            return super_ret;
        FieldPointer fp = new FieldPointer(m_container, name);
        String ret = m_cds.getValue(fp);
        // Field lookups with no value end as an error here rather than as an empty string; the
        // check comes before the padding, which would turn null into "null_000000".
        if ( ret == null )
            throw new IMException("UnSet variable: " + name);
        // Pointers with no field ID skip the type lookup and return the raw value.
        if ( fp.m_sfieldID != null )
        {
            IMType type = IMType.getTypeForColid(fp.m_sfieldID);
            // A date D becomes D_000000 and a time T becomes 00000000_T, so both take the same
            // date_time shape.
            if ( type instanceof IMTypeDA )
                ret = ret + "_000000";
            else if ( type instanceof IMTypeTM )
                ret = "00000000_" + ret;
        }
        return ret;
    }
}
