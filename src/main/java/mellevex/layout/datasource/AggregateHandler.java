/*
 * Collects the sum, min, max and count of one macro's integer values, with one slot per step, and
 * reports the chosen function to a displaying container. getValue marks the current slot as
 * queried, and the next pointerAltered call then moves on to a fresh slot. macroAccessed adds
 * values to either the current slot or the previous one, depending on whether the macro is
 * rendered before the container.
 */
package mellevex.layout.datasource;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.pointer.FieldPointer;

import java.util.ArrayList;
import java.util.List;

class AggregateHandler
{
	// Required parameters.
	private final boolean m_bPostDisplay;
	public final String m_sDispID; // The ID of the container displaying the aggregate value
	public final String m_sAggregatedID;	 // The ID of the field being aggregated
	private final String m_sAggregateFunction;

	// Required work variables.
	private int m_ipointer = -1; // The step currently being processed
	private boolean m_bAccessed = false;
	
	// Aggregation parameters and results
	List <Long	> m_sums	  = new ArrayList <Long	   > ();
	List <Integer>	m_mins	  = new ArrayList <Integer > ();
	List <Integer>	m_maxs	  = new ArrayList <Integer > ();
	List <Integer>	m_counts  = new ArrayList <Integer > ();

	/**
	 * Rewinding to -1 and then calling step() lands on slot 0 and creates it on first use; totals
	 * already in existing slots are kept.
	 */
	public void reset()
	{
		m_ipointer = -1;
		step();
		m_bAccessed = false;
		return;
	}

	public AggregateHandler(FieldPointer spAggregate)
	{
		if (spAggregate.m_sAggregateFunction == null || 
			spAggregate.m_smacroID == null)
		{ throw new RuntimeException("Invalid instantiation of AggregateHelper (" + spAggregate + ")."); }
		else
		{
			m_sAggregateFunction = spAggregate.m_sAggregateFunction;

			if (spAggregate.m_container == null)
			{ throw new RuntimeException("Invalid instantiation of AggregateHelper (container is undefined)."); }
			m_sDispID = spAggregate.m_container.getID();

			m_sAggregatedID = spAggregate.m_smacroID;
			LayoutPart target = spAggregate.m_container.getRoot().getDescendant(m_sAggregatedID);
			if (target == null)
			{ throw new RuntimeException("Aggregated macro (" + m_sAggregatedID + ") not found."); }
			// Whether the aggregated macro is rendered before the displaying container.
			m_bPostDisplay = target.preceeds(spAggregate.m_container);

			reset();
		}
	}

	public void macroAccessed(String sval)
	{
		pointerAltered();

		// Example: the container reads slot 2 and the macro comes after it, so pointerAltered has
		// already moved to slot 3 and the value goes into slot 2.
		int iloc;
		if (m_bPostDisplay)
		{ iloc = m_ipointer; }
		else
		{ iloc = m_ipointer - 1; }

		if (iloc < 0)
		{ throw new RuntimeException(""); }

		// A null value becomes "" so that it fails parsing like any other non-integer value.
		if (sval == null)
		{ sval = ""; }
		try
		{
			int i = Integer.parseInt(sval);
			m_sums	.set(iloc, new Long(m_sums.get(iloc).longValue() + i  ));
			m_mins	.set(iloc, new Integer(Math.min(m_mins.get(iloc).intValue(),  i)));
			m_maxs	.set(iloc, new Integer(Math.max(m_maxs.get(iloc).intValue(),  i)));
		}
		catch (NumberFormatException e)
		{
			// For count, a non-integer value is still counted but leaves sum, min and max
			// unchanged; every other function rejects it.
			if (!"count".equals(m_sAggregateFunction))
			{ throw new RuntimeException("Non-integer value aggregated: " +
											   m_sAggregateFunction + 
											   " in " + m_sDispID); }
		}

		m_counts.set(iloc, new Integer(m_counts.get(iloc).intValue() + 1));
	}

	public void pointerAltered()
	{
		if (!m_bAccessed)
		{ return; }

		m_bAccessed = false;

		step();
	}

	private void step()
	{
		m_ipointer++;
		while (m_ipointer >= m_sums.size())
		{
			// New slots start at neutral values: 0 for sum, MAX_VALUE for min and MIN_VALUE for
			// max.
			m_sums	  .add(new Long(0L));
			m_mins	  .add(new Integer(Integer.MAX_VALUE));
			m_maxs	  .add(new Integer(Integer.MIN_VALUE));
			m_counts  .add(new Integer(0));
		}
	}

	public void valueQueried()
	{
		m_bAccessed = true;
	}

	public String getValue()
	{
		valueQueried();
		if ("max".equals(m_sAggregateFunction))
		{
			return "" + m_maxs.get(m_ipointer).longValue();
		}
		if ("min".equals(m_sAggregateFunction))
		{ return "" + m_mins.get(m_ipointer).longValue(); }

		if ("sum".equals(m_sAggregateFunction))
		{ return "" + m_sums.get(m_ipointer).longValue(); }

		// Uses float division, so values 3 and 5 give 8/2 = "4.0", and a slot with no values gives
		// 0/0, which prints "NaN".
		if ("avg".equals(m_sAggregateFunction))
		{ return "" + (m_sums.get(m_ipointer ).floatValue() / 
					   m_counts.get(m_ipointer).floatValue()    ); }
		if ("count".equals(m_sAggregateFunction))
		{ return "" + (m_counts.get(m_ipointer).longValue()); }

		return "Invalid aggregate: " + m_sAggregateFunction;
	}
	
	/**
	 * Only the display ID and the aggregated ID are compared, so two handlers for the same pair
	 * count as one in a HashSet.
	 */
	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof AggregateHandler))
		{ return false; }
		AggregateHandler opp = (AggregateHandler)o;
		return m_sDispID.		 equals(opp.m_sDispID) &&
			   m_sAggregatedID.  equals(opp.m_sAggregatedID);
	}
	
	public int hashCode()
	{
		return m_sDispID.hashCode() + m_sAggregatedID.hashCode();
	}
}
