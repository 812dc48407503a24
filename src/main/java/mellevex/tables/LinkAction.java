package mellevex.tables;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;

/**
 * Cell holding a link that acts on its row: the link gets the row's ID as parameter code.
 */
public class LinkAction extends Cell {

	protected TableDescriptor	m_descriptor;
	protected String		m_code;		//name of the parameter carrying the row ID
	protected String		m_link;		//URL of the action
	protected String		m_target;	//target window, may be null
	protected String		m_text;		//HTML of the link

	/**
	 * @param tableDesc descriptor of the table
	 * @param code name of the request parameter carrying the row ID (e.g. cGr)
	 * @param link URL of the action, e.g. "/cases/getpbs.jsp?cClone=true"
	 * @param target target window of the link, or null
	 * @param text HTML shown as the link
	 */
	public LinkAction(TableDescriptor tableDesc, String code, String link, String target, String text) {
		m_descriptor = tableDesc;
		m_code = code;
		m_link = link;
		m_target = target;
		m_text = text;
	}

	/** The link to m_link plus code=&lt;row ID&gt;. */
	public String getContent(IMSession session, Result res) throws IOException {
		// For link "/cases/getpbs.jsp?cClone=true", code cGr and row ID 12_3, this gives
		// "...?cClone=true&cGr=12_3". getRowID throws when the result has no ID fields.
		String	href = m_link + (m_link.indexOf('?') < 0 ? "?" : "&") + m_code + "="
			+ Helper.URLEncode(res.getRowID());
		// The href is HTML-encoded, but m_text goes in as it is, as HTML.
		return "<A href=\"" + Helper.htmlEncode(href) + "\""
			+ (m_target == null ? "" : " target=\"" + Helper.htmlEncode(m_target) + "\"") + ">"
			+ m_text + "</A>";
	}
}
