package mellevex.tables;

import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;

/**
 * Cell showing the value of a field, formatted by the field manager (the field's IMType).
 */
public class DataCell extends Cell {

	TableDescriptor	m_descriptor;
	String		m_field;

	public DataCell(TableDescriptor descriptor, String field) {
		m_descriptor = descriptor;
		m_field = field;
	}

	/** The value as HTML; a multi-valued field shows each of its values. The display options
	 * carry the user's rights ("Rights"). */
	public String getContent(IMSession session, Result res) throws IOException {
		FieldManager	fm = m_descriptor.getFieldManager();
		Properties	opts = new Properties();
		// Rights are passed on only when the session has them.
		if (session.regRights != null)
			opts.setProperty("Rights", session.regRights);
		// An IMBaseFieldManager renders all of the field's values as HTML itself. Any other
		// manager returns the single value as text, which is HTML-encoded here; a missing value is
		// passed as "".
		if (fm instanceof IMBaseFieldManager)
			return ((IMBaseFieldManager)fm).display(res.getFieldValues(m_field), m_field, res, opts, session);
		return Helper.htmlEncode(fm.displayText(res.getValue(m_field, ""), m_field, res, opts));
	}
}
