/*
 * Renders a label whose text is the value of its expression property, evaluated against the
 * current data source. checkProperties reads the expression and checks its syntax, and both init
 * and check run it, so m_expression is set before getHtml or getContainedAggregates use it.
 * getHtml picks an evaluation context by data source kind, container or database, and turns any
 * evaluation failure into a runtime error naming the parent and this macro. getContainedAggregates
 * reports which fields in the expression use an aggregate function.
 */
package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.expression.IMExpressionContext;
import mellevex.expression.IMExpressionContextCDS;
import mellevex.expression.IMExpressionContextDBLDS;
import mellevex.expression.IMExpressionEvaluator;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.ContainerDataSource;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.StrictFieldPointer;
import mellevex.util.Helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ExpressionLabelMacro extends LabelMacro
{
	public ExpressionLabelMacro(LayoutPart lp)
	{
		super(lp);
	}

	/**
	 * Lists expression as this macro's only property, with an empty string as its value.
	 */
	protected static final Map<String, Object> PROPERTYMAP = new HashMap<String, Object>();
	static
	{
		PROPERTYMAP.put("expression", "");
	}

	private String m_expression;

	
	public void init() throws IMException
	{
		checkProperties();
	}


	public void check() throws IMException
	{
		init();
	}

	
	public String getHtml(String sIndent, String sMode, LayoutDataSource pDataSource, String sLine)
	{
		String sHtml = null;

		IMExpressionEvaluator pEvaluator = new IMExpressionEvaluator();
		IMExpressionContext pContext = null;
		// Any other data source kind is rejected with a RuntimeException, since only these two
		// have an expression context here.
		if (pDataSource instanceof ContainerDataSource) 
		{
			pContext = new IMExpressionContextCDS((ContainerDataSource)pDataSource, this);
		}
		else if (pDataSource instanceof DBLayoutDataSource) 
		{
			pContext = new IMExpressionContextDBLDS((DBLayoutDataSource)pDataSource);
		} 
		else 
		{
			throw new RuntimeException("Bad datasource for an ExpressionLabelMacro: " + pDataSource);
		}

		try
		{
			// Every Throwable is caught, so checked and unchecked failures alike reach the caller
			// as one RuntimeException prefixed with parent and macro IDs.
			sHtml = pEvaluator.getExpressionValue(m_expression, pContext).getValue();
		}
		catch(Throwable thr)
		{
			throw new RuntimeException("in " + m_parent.getID() + "/" + getID() + ": "   + Helper.toString(thr));
		}

		// A null result renders as nothing rather than as the text null.
		if (sHtml == null)
		{
			sHtml = "";
		}

		return sHtml;
	}


	public void checkProperties() throws IMException
	{
		String sID = getID();
		String sS = sID == null ? "" : " " + sID;
		m_expression = getProperty("expression");

		// Only a missing property fails here; an empty expression still goes on to the syntax
		// check.
		if (m_expression == null)
			throw new IMException("Required property \"expression\" missing in ExpressionLabelMacro" + sS + "!");

		// Check expression syntax.
		IMExpressionEvaluator pEvaluator = new IMExpressionEvaluator();
		// This context wraps only the macro, with no data source, so it serves syntax checking and
		// field collection rather than evaluation.
		IMExpressionContextCDS pContext = new IMExpressionContextCDS(this);
		pEvaluator.checkSyntax(m_expression, pContext);
	}

	
	/**
	 * Re-parses the expression to collect the fields it uses and returns only those carrying an
	 * aggregate function, as strict pointers. An expression that does not check has none: its
	 * error, kept by checkProperties, is shown in place of the macro.
	 */
	public Set<StrictFieldPointer> getContainedAggregates()
	{
		Set<StrictFieldPointer> setAggregates = new HashSet<StrictFieldPointer>();

		IMExpressionEvaluator pEvaluator = new IMExpressionEvaluator();
		IMExpressionContextCDS pContext = new IMExpressionContextCDS(this);

		try
		{
			pEvaluator.checkSyntax(m_expression, pContext);
		}
		catch(IMException pEx)
		{
			return setAggregates;
		}

		Set<FieldPointer> setUsedFields = pContext.getUsedFields();

		// Fields without an aggregate function are dropped; the rest are wrapped as
		// StrictFieldPointers, and the set holds each distinct pointer once.
		for (Iterator<FieldPointer> pos = setUsedFields.iterator(); pos.hasNext();)
		{
			FieldPointer pF = pos.next();
			if (pF.m_sAggregateFunction != null)
			{
				setAggregates.add(new StrictFieldPointer(pF));
			}
		}

		return setAggregates;
	}
}
