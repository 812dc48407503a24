package mellevex.imtables;

import mellevex.imsession.IMSession;
import mellevex.jsputil.FilterClauseToolbox;
import mellevex.lists.GenericUserList;
import mellevex.lists.ListDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The parameters of the study worklist: besides those of TableParams the compound lists
 * (cCompoundLists), the folder (cFolder), the result limit (cResultLimit), cLocalOnly,
 * cPriorityFirst, cChangedFirst, the workstation and the user's access restriction.
 */
public class WorklistTableParams extends TableParams {

  /** the user whose lists apply */
  public String m_user;
  /** only the studies with images are counted, grouped by study (priors prefetch) */
  public boolean m_prefetch = false;
  /** the user whose ".access" list restricts the studies */
  String m_accessUser;
  /** an administrator is not restricted by an ".access" list */
  boolean m_admin;
  String m_workstationID = "";
  int m_rowLimit = -1;
  boolean m_localOnly;
  boolean m_priorityFirst;
  boolean m_changedFirst;
  ListDescriptor m_listDesc;
  String[] m_compoundLists;
  String m_accessFilter;

  /**
   * The worklist parameters of the session's request.
   * @param filterUser the user whose lists apply
   * @param admin the logged in user is an administrator (not restricted)
   */
  public WorklistTableParams(IMSession is, String filterUser, boolean admin) {
    super(is.imRequest);
    m_user = filterUser;
    m_accessUser = is.regID;
    m_admin = admin;
    // The session's registered address wins. The HTTP remote address is only the fallback, so the
    // cache table is looked up under the same workstation ID the client registered with.
    m_workstationID = is.regIP != null ? is.regIP : is.request.getRemoteAddr();
    m_listDesc = m_request.getListDescriptor();
    m_compoundLists = m_request.getVals(ListDescriptor.COMPOUNDPARAM);
    // With no cResultLimit in the request this stays -1, which getRowLimit reports as no limit.
    m_rowLimit = toInt(m_request.getVal("cResultLimit"), -1);
    // Only the exact string "true" turns these three on; "yes", "on" or "TRUE" leave them off.
    m_localOnly = "true".equals(m_request.getVal("cLocalOnly"));
    m_priorityFirst = "true".equals(m_request.getVal("cPriorityFirst"));
    m_changedFirst = "true".equals(m_request.getVal("cChangedFirst"));
  }

  /**
   * The worklist parameters of the session's request for a foreign ID input (ForeignIDInputMacro),
   * which sets its fields, sorts and filters directly.
   * @param dedicated the client is a dedicated workstation or a registered viewer; it changes
   *                  nothing in the list of records
   */
  public WorklistTableParams(IMSession is, String filterUser, boolean admin, boolean dedicated) {
    // dedicated is ignored, so this builds exactly what the three-argument constructor builds.
    this(is, filterUser, admin);
  }

  /** The fields, whatever the request named. */
  public void setFieldsDirectly(String[] fields) {
    m_fields = fields;
  }

  /** The sorts ("a_&lt;COLID&gt;", "d_&lt;COLID&gt;"), whatever the request named. */
  public void setSortsDirectly(String[] sorts) {
    m_sort = sorts;
  }

  /** The filters (COLID -&gt; filter string), whatever the request gave. */
  public void setFiltersDirectly(Properties filters) {
    m_filters = filters;
  }

  /**
   * Parameters without a request (the whole worklist, restricted for the user).
   */
  public WorklistTableParams(String user) {
    // Nothing is read from a request here: the workstation stays "", the row limit -1 and all
    // flags false. With no list descriptor, isFolder is false and getFolderName and getListName
    // give "".
    m_user = user;
    m_accessUser = user;
  }

  public boolean isPrefetch() {
    return m_prefetch;
  }

  public boolean isPriorityFirst() {
    return m_priorityFirst;
  }

  public boolean isChangedFirst() {
    return m_changedFirst;
  }

  /** Only the studies loaded on this workstation are listed. */
  public boolean isLocalOnly() {
    return m_localOnly;
  }

  /** A study folder is listed. */
  public boolean isFolder() {
    // m_listDesc is null for parameters built without a request.
    return m_listDesc != null && m_listDesc.isStateFolder();
  }

  /** The maximal number of rows, -1 for none. */
  public int getRowLimit() {
    return m_rowLimit;
  }

  public String getListUser() {
    return m_user;
  }

  /** The workstation (client address) whose loaded studies (cache table) are meant. */
  public String getWorkstationID() {
    return m_workstationID;
  }

  /**
   * The folder listed, "" for the worklist itself.
   * @param forURL true: URL-encoded; false: as it stands in an SQL string literal
   */
  public String getFolderName(boolean forURL) {
    String folder = isFolder() ? m_listDesc.getListName() : "";
    // Unlike getListName, the non-URL form is SQL-escaped, because the folder name goes into an
    // SQL string literal.
    return forURL ? Helper.URLEncode(folder) : Helper.sqlEncode(folder);
  }

  /**
   * The name of the list listed, "" for none.
   * @param forURL URL-encoded
   */
  public String getListName(boolean forURL) {
    String name = m_listDesc == null || m_listDesc.getListName() == null ? "" : m_listDesc.getListName();
    return forURL ? Helper.URLEncode(name) : name;
  }

  /**
   * The worklist lists whose studies are listed together ("owner/name", or a name of the list
   * user's), or null.
   */
  public List<ListDescriptor> getCompoundLists() {
    // An empty parameter list counts as none, just like a missing one.
    if (m_compoundLists == null || m_compoundLists.length == 0)
      return null;
    List<ListDescriptor> lists = new ArrayList<ListDescriptor>();
    for (int i = 0; i < m_compoundLists.length; i++)
      lists.add(new ListDescriptor(0, m_compoundLists[i].indexOf('/') < 0 ? m_user : "", m_compoundLists[i]));
    return lists;
  }

  /** "&amp;cCompoundLists=" and the URL-encoded list names separated by "\n", "" for none. */
  public String getCompoundListsAsParams() {
    if (m_compoundLists == null || m_compoundLists.length == 0)
      return "";
    // The names are joined with "\n" first and then URL-encoded as one value, so the separator
    // travels encoded inside the single parameter.
    return "&" + ListDescriptor.COMPOUNDPARAM + "=" + Helper.URLEncode(String.join("\n", m_compoundLists));
  }

  /**
   * The SQL condition (" AND ...") of the filters of the user's ".access" list, which restricts
   * the studies the user may see; "" when there is none or the user is an administrator.
   */
  public String getAccessFilterClause() {
    // The clause is worked out once per instance. "" is cached as well, so null only means not
    // computed yet, and a later change to the .access file goes unseen here.
    if (m_accessFilter == null) {
      String file = GenericUserList.getListFileName(0, m_accessUser, ".access");
      // Administrators, a null access user and a missing .access file all give "", meaning no
      // restriction.
      m_accessFilter = m_admin || m_accessUser == null || !new File(file).exists() ? ""
        : FilterClauseToolbox.getFilterClause(file);
    }
    return m_accessFilter;
  }
}
