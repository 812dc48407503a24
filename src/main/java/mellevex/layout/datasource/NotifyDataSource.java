package mellevex.layout.datasource;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;

import java.util.List;

/**
 * The data of the "notify" layout: the source "study" holds the new studies of a list, one row
 * per study UID (see ReportDataSource for the fields).
 */
public class NotifyDataSource extends ReportDataSource {

  public final String m_filter;
  public final String m_owner;
  public final String m_rights;

  /**
   * @param filter  the list, "owner/name"
   * @param owner   who the list belongs to, as text
   * @param actives the UIDs of the new studies
   * @param rights  the rights of the recipient
   */
  public NotifyDataSource(IMSession session, String filter, String owner, List<?> actives, String rights) {
    // The protected constructor adds no sources, so only "study" has rows here.
    super(session);
    m_filter = filter;
    m_owner = owner;
    m_rights = rights;
    // Rows are appended in the order of actives; a duplicate UID yields its row twice. Each
    // element must be a String.
    for (Object uid : actives) addRows("study", IMEnv.getEnv("STUDYTBL"), "STYIUID=?", (String) uid);
  }
}
