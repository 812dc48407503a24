/*
 * Wraps one field value string, which may be null.
 */
package mellevex.layout.datasource;

class ValueWrapper
{
    public final String m_sValue;
    
    ValueWrapper(String sval)
    {
        super();
        m_sValue   = sval;
    }
    
    public String toString()
    { return m_sValue; }
}
