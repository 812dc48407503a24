package mellevex.tables;

import java.util.Properties;

/**
 * Look of a table: its colours and the URLs of its pop-up pages.
 */
public class TableProperties {

	Properties	m_colors = new Properties();	//name -> HTML colour
	Properties	m_pages = new Properties();	//name -> page URL

	public TableProperties() {
		// Every new TableProperties starts with these colours and pages.
		m_colors.setProperty("BlackText", "#000000");
		m_colors.setProperty("WarnText", "#CC0000");
		m_pages.setProperty("Filter", "/cases/filter.jsp");
		m_pages.setProperty("Sort", "/cases/sort.jsp");
	}

	/** HTML colour of the given name ("BlackText", "WarnText"); black when unknown. */
	public String getColor(String name) {
		// An unknown name gives black, never null.
		return m_colors.getProperty(name, "#000000");
	}

	/** URL of the page of the given name ("Filter", "Sort"), or null. */
	public String getPage(String name) {
		// There is no fallback here: an unknown name gives null.
		return m_pages.getProperty(name);
	}
}
