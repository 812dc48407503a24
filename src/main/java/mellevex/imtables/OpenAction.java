/*
 * Renders a table cell's open link only for rows whose NIMG value is a positive number, and the
 * alternative text otherwise; the link carries a key built from the row's SYUI value and the
 * session.
 */
package mellevex.imtables;

import mellevex.imsession.IMSession;
import mellevex.tables.LinkAction;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.util.Helper;
import mellevex.util.IMKey;

import java.io.IOException;

/**
 * Action that changes its "action" depending on the number of images.
 * Do not show the Open Link if no images are present
 */
public class OpenAction extends LinkAction {
	String m_text2;
	private final String m_coreLink;
	public OpenAction(TableDescriptor tableDesc, String code, String link, String target, String text2, String text) {
		super(tableDesc,code,link,target,text);
		m_coreLink = link;
		m_text2 = text2;
	}
	
	private String getHidden(String SUID, String key) {
		String name = "cKey_"+SUID;
		return "<div style=\"display: none\"><input type=hidden name=\""+name+"\" id=\""+name+"\" value=\""+key+"\"></div>\n";
	}
	
	/**
	 * m_link is rebuilt from m_coreLink on each call, so keys from earlier rows never pile up; an
	 * absent or unparsable count is treated as zero.
	 */
	@Override
	public String getContent(IMSession session, Result res) throws IOException {
		String suid = res.getValue("SYUI");
		int imgs = 0;
		try {
			imgs = Integer.parseInt(res.getValue("NIMG","0"));
		}
		catch (Throwable th) {
			//Ignore
		}
		
		if (imgs<=0) {
			return m_text2;
		}
		
		final String key = IMKey.genStudyKey(suid,session._sid);
		m_link = m_coreLink+"&cKey="+Helper.URLEncode(key);
		return super.getContent(session,res)+getHidden(suid,key);
	}
}
