/*
 * Describes the field a layout part reads: either a table column, held as a SourcePointer plus a
 * COLID, or an aggregate (max, min, avg, sum, count) over another macro's content, held as a macro
 * id. The constructor taking a LayoutPart parses descriptions such as "TABLE_COLID", "COLID" or
 * "sum[{macroID}]". In DB-type layouts it checks them against IMBaseFieldManager's table lists.
 * Equality and hashing use the aggregate, source, macro id and field id, but not the container.
 * Static helpers turn a string into underscore-joined base-36 character codes and back.
 */
package mellevex.layout.datasource.pointer;

import mellevex.exception.IMException;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.ConditionalAreaGroup;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDescriptor;
import mellevex.layout.macro.label.ExpressionLabelMacro;
import mellevex.layout.macro.label.TextLabelMacro;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public class FieldPointer {

	public static final String FORMFIELDPREFIX = "_FFP_";
	public static final String MAX = "max";
	public static final String MIN = "min";
	public static final String AVG = "avg";
	public static final String SUM = "sum";
	public static final String COUNT = "count";

	/**
	 * Holds the lowercase aggregate names; the parser lowercases the function name before the
	 * lookup, so "SUM[...]" is accepted too.
	 */
	private static final Set<String> VALIDAGGREGATES = new HashSet<String>();
	static {
		VALIDAGGREGATES.add(MAX);
		VALIDAGGREGATES.add(MIN);
		VALIDAGGREGATES.add(AVG);
		VALIDAGGREGATES.add(SUM);
		VALIDAGGREGATES.add(COUNT);
	}

	public final SourcePointer m_source;
	public final String m_sfieldID;
	public final String m_smacroID;
	public final String m_sAggregateFunction;
	public final LayoutPart m_container;

	/**
	 * Builds a plain column pointer with no container, aggregate or macro; a null table or COLID
	 * fails at once with a RuntimeException.
	 */
	public FieldPointer(String table, String COLID) {
		if (table == null) {
			throw new RuntimeException("invalid FieldInstancePointer"
					+ " initialization: table is NULL.");
		}
		if (COLID == null) {
			throw new RuntimeException("invalid FieldInstancePointer"
					+ " initialization: fieldID is NULL.");
		}
		m_source = new SourcePointer(table);
		m_sfieldID = COLID;
		m_sAggregateFunction = null;
		m_smacroID = null;
		m_container = null;
	}

	public FieldPointer(LayoutPart container, String fieldDescription)
			throws IMException {
		boolean bDBType = LayoutDescriptor.isLayoutTypeDBType(container
				.getRoot().getLayoutType());
		String sHeader = "Bad field description (" + fieldDescription + "): ";
		m_container = container;
		String sTable = null;
		String sField = null;
		// The text is split at the first underscore only, e.g. "ORDERS_AMOUNT" gives table
		// "ORDERS" and field "AMOUNT", while "AMOUNT" leaves the table null.
		int i = fieldDescription.indexOf('_');
		if (i > -1) {
			sTable = fieldDescription.substring(0, i);
			sField = fieldDescription.substring(i + 1);
		} else {
			sField = fieldDescription;
		}
		i = sField.indexOf('[');
		if (i > -1) {
			if (!sField.endsWith("]")) {
				throw new IMException(sHeader
						+ "Unterminated aggregate function.");
			}
			if (!((container instanceof TextLabelMacro)
					|| (container instanceof ExpressionLabelMacro) || (container instanceof ConditionalAreaGroup))) {
				throw new IMException(sHeader
						+ "Aggregate functions may be used "
						+ "only in TextLabelMacros, "
						+ "ExpressionLabelMacros and "
						+ "ConditionalAreaGroups.(" + container + ")");
			}
			// The function name is everything before the '[', e.g. "Sum[{m1}]" gives "sum".
			m_sAggregateFunction = sField.substring(0, i).toLowerCase();
			if (!VALIDAGGREGATES.contains(m_sAggregateFunction)) {
				throw new IMException(sHeader + "Invalid aggregate function.");
			}
			// Strips the name, the '[' and the final ']', e.g. for "sum[{m1}]" i is 3,
			// leftoverlength is 9 - 4 = 5, leftover is "{m1}]" and subexpr is "{m1}".
			int leftoverlength = sField.length() - (i + 1);
			String leftover = sField.substring(i + 1);
			String subexpr = leftover.substring(0, leftoverlength - 1);
			if (subexpr.startsWith("{")) {
				sField = subexpr.substring(1);
				// The closing brace is optional: both "{m1}" and "{m1" yield macro id "m1".
				if (sField.endsWith("}")) {
					sField = sField.substring(0, sField.length() - 1);
				}
				m_smacroID = sField;
				m_sfieldID = null;
				// Only "count" may aggregate a string field. The field is the content of the
				// aggregated macro, checked when that macro is already parsed ("table_COLID" or
				// "COLID").
				LayoutPart target = container.getRoot() == null ? null
						: container.getRoot().getDescendant(m_smacroID);
				String content = target == null ? null : target.getProperty("content");
				if (content != null && !(COUNT.equals(m_sAggregateFunction))) {
					// Only the part after the content's first underscore is tested; with no
					// underscore, indexOf gives -1, so the whole content is tested.
					if (IMBaseFieldManager.staticIsChar(content.substring(content.indexOf('_') + 1))) {
						throw new IMException(sHeader
								+ "Can not aggregate string values.");
					}
				}
			} else {
				m_smacroID = null;
				m_sfieldID = subexpr;
				throw new IMException(sHeader + "Using COLIDs in aggregate "
						+ "functions is not yet implemented.");
			}
		} else {
			m_sfieldID = sField;
			m_smacroID = null;
			m_sAggregateFunction = null;
		}
		// Only column pointers get a source; macro aggregates end with a null m_source.
		if (m_sfieldID != null) {
			if (sTable == null) {
				// Without an explicit table, the table is inferred only in DB-type layouts, and
				// exactly one known table must hold the COLID.
				if (bDBType) {
					Set possibleTables = IMBaseFieldManager
							.staticGetTableNames(sField);
					if (possibleTables.size() == 0) {
						throw new IMException(sHeader + "Unknown COLID: "
								+ sField);
					} else if (possibleTables.size() > 1) {
						throw new IMException(sHeader
								+ "Can not determine table for COLID: "
								+ sField);
					} else {
						String table = (String) possibleTables.iterator()
								.next();
						m_source = new SourcePointer(container, table);
					}
				} else {
					throw new IMException(sHeader
							+ "Can not determine source."
							+ container.getRoot().getLayoutType());
				}
			} else {
				// The SourcePointer failure is rethrown with the header prefix, so the message
				// names the whole field description.
				try {
					m_source = new SourcePointer(container, sTable);
				} catch (IMException imEx) {
					throw new IMException(sHeader + imEx.getMessage());
				}
				// In DB layouts the resolved table name, not the raw prefix, must be among the
				// tables that hold the COLID.
				if (bDBType) {
					if (!IMBaseFieldManager.staticGetTableNames(sField)
							.contains(m_source.m_stable)) {
						throw new IMException(sHeader + "Table (" + sTable
								+ ") " + "does not contain COLID: " + sField);
					}
				}
			}
		} else {
			m_source = null;
		}
	}

	/**
	 * Copies the references field by field, so the copy shares the container and source of the
	 * original.
	 */
	public FieldPointer(FieldPointer copyFrom) {
		m_container = copyFrom.m_container;
		m_sfieldID = copyFrom.m_sfieldID;
		m_source = copyFrom.m_source;
		m_smacroID = copyFrom.m_smacroID;
		m_sAggregateFunction = copyFrom.m_sAggregateFunction;
	}

	public FieldPointer(SourcePointer source, String fieldID) {
		m_container = null;
		m_sfieldID = fieldID;
		m_source = source;
		m_smacroID = null;
		m_sAggregateFunction = null;
	}

	/**
	 * Null-safe comparison: two nulls count as equal, and a null never equals a non-null value.
	 */
	protected boolean egaal(Object o1, Object o2) {
		if (o1 == null) {
			return (o2 == null);
		}
		return o1.equals(o2);
	}

	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (!(o instanceof FieldPointer)) {
			return false;
		}
		FieldPointer fp = (FieldPointer) o;
		return egaal(m_sAggregateFunction, fp.m_sAggregateFunction)
				&& egaal(m_source, fp.m_source)
				&& egaal(m_smacroID, fp.m_smacroID)
				&& egaal(m_sfieldID, fp.m_sfieldID);
	}

	/**
	 * Folds the four parts that equals compares, in the order source, aggregate, macro, field. It
	 * multiplies by 10 before each part that is present and skips null parts, so equal pointers
	 * hash alike; int overflow simply wraps.
	 */
	public int hashCode() {
		int hashCode = 0;
		if (m_source != null) {
			hashCode = m_source.hashCode();
		}
		if (m_sAggregateFunction != null) {
			hashCode = 10 * hashCode + m_sAggregateFunction.hashCode();
		}
		if (m_smacroID != null) {
			hashCode = 10 * hashCode + m_smacroID.hashCode();
		}
		if (m_sfieldID != null) {
			hashCode = 10 * hashCode + m_sfieldID.hashCode();
		}
		return hashCode;
	}

	/**
	 * The macro form prints only the macro id, so the aggregate name does not appear for macro
	 * aggregates.
	 */
	public String toString() {
		if (m_smacroID != null) {
			return "FieldPointer(<" + m_smacroID + ">)";
		}
		if (m_sAggregateFunction != null) {
			return "FieldPointer(" + m_source + ", " + m_sAggregateFunction
					+ "(" + m_sfieldID + "))";
		}
		return "FieldPointer(" + m_source + ", " + m_sfieldID + ")";
	}

	/**
	 * Writes each character as its char code in base 36, joined by "_", e.g. "AB" becomes "1t_1u"
	 * (65 = 1*36 + 29, 66 = 1*36 + 30); null or empty input gives "".
	 */
	public static String maxRadEncode(String string) {
		if (string == null || string.length() == 0)
			return "";
		StringBuffer strBuf = new StringBuffer(string.length() * 3);
		strBuf.append(Integer.toString(string.charAt(0), 36));
		for (int i = 1; i < string.length(); i++) {
			strBuf.append("_" + Integer.toString(string.charAt(i), 36));
		}
		return strBuf.toString();
	}

	/**
	 * Reverses maxRadEncode, e.g. "1t_1u" gives "AB". Empty tokens between consecutive underscores
	 * are skipped by StringTokenizer, and any token that is not base 36 makes the whole result
	 * null.
	 */
	public static String maxRadDecode(String string) {
		StringBuffer strBuf = new StringBuffer(string.length());
		StringTokenizer strTok = new StringTokenizer(string, "_");
		while (strTok.hasMoreTokens()) {
			try {
				char c = (char) Integer.parseInt(strTok.nextToken(), 36);
				strBuf.append(c);
			} catch (NumberFormatException nfex) {
				return null;
			}
		}
		return strBuf.toString();
	}
}
