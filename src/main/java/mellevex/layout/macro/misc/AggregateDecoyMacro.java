/*
 * Lets a generic layout name a field through its content property without showing it. getHtml
 * reads that field from the data source, discards the value and returns empty markup. check
 * requires a generic root layout and an ID unused by any other descendant, then runs init, which
 * parses content into a field pointer. The macro reports no aggregates and skips mandatory-field
 * checks.
 */
package mellevex.layout.macro.misc;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.StrictFieldPointer;
import mellevex.layout.macro.Macro;
import mellevex.layout.validator.Validator;
import mellevex.util.Helper;

import java.util.HashSet;
import java.util.Set;

public class AggregateDecoyMacro extends Macro
{
	private FieldPointer m_field;

	
	public AggregateDecoyMacro(LayoutPart lp)
	{
		super(lp);
	}

	
	public void init() throws IMException
	{
		checkProperties();
	}

	
	public void check() throws IMException
	{
		if ("generic".equals(getRoot().getLayoutType()))
		{
			String sID = getID();

			// On a duplicate the ID is cleared before the exception is thrown.
			if (null != getRoot().getDescendant(sID, this))
			{
				setID(null);
				throw new IMException("Duplicate ID: \"" + sID + "\".");
			}
			init();
		}
		else
			throw new IMException("AggregateDecoy macro can be used only in GenericLayouts.");
	}


	public String getHtml(
		String sIndent, 
		String sMode, 
		LayoutDataSource pDataSource, 
		String sLine)
	{
		try
		{
			// The value is read only for its effect on the data source; any read failure becomes a
			// RuntimeException naming the parent and macro IDs.
			pDataSource.getValue(m_field);
		}
		catch(Throwable thr)
		{
			throw new RuntimeException("in " + m_parent.getID() + "/" + getID() + ": "   + Helper.toString(thr));
		}

		return "";
	}


	public void checkProperties() throws IMException
	{
		String sID = getID();
		String sS = sID == null ? "" : " " + sID;

		String sContent = getProperty("content");
		if (sContent == null)
			throw new IMException("Required property \"content\" missing in TextLabelMacro" + sS + "!");

		// The pointer is built relative to this macro, so getHtml depends on checkProperties
		// having run first.
		m_field = new FieldPointer(this, sContent);
	}


	public boolean isTight()
	{
		return true;
	}


	public Set<StrictFieldPointer> getContainedAggregates()
	{
		return new HashSet<StrictFieldPointer>();
	}


	public void checkMandatory(Validator pValidator)
	{
		// Do not check mandatory fields.
	}
}
