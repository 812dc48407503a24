package mellevex.tables;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.servlet.jsp.JspWriter;

/**
 * The parameters of a table page (fields, sorts, filters, ...).
 * <P>
 * The default parameters of the list pages are registered in $CONF/tableparams.cfg, with keys
 * made of the page and the parameter:
 * <PRE>
 * /cases/index.jsp.fields=DATE\nPANM\nSTAT
 * /cases/index.jsp.sorts=d_DATE
 * /cases/index.jsp.qf_STAT=...
 * </PRE>
 * In a filter value "$USER" stands for the profile user.
 */
public class TableParams {

  /** rows per page when the request names none */
  public static final int DEFAULT_PAGESIZE = 20;

  protected IMRequest m_request;
  protected String[] m_fields;
  /** "a_" (ascending) or "d_" (descending) and the field */
  protected String[] m_sort;
  /** field -&gt; filter string */
  protected Properties m_filters = new Properties();
  /** filters added by the program, may be null */
  protected Properties m_extraFilters;
  /** page shown, from 1 */
  protected int m_page = 1;
  /** rows per page; 0 or less lists all */
  protected int m_pageSize = DEFAULT_PAGESIZE;
  /** expansion of the rows: "none", "relevant priors" or "all priors" */
  protected String m_expMode = "none";
  /** names of the request parameters passed on in the links, may be null */
  protected String[] m_extraParams;

  public TableParams(){
  }

  /**
   * The parameters of a request: cFields, cSorts, the "qf_&lt;field&gt;" filters (empty ones
   * left out), cPage, cPageSize and cExpMode (the rows' expansion: "relevant priors" or "all
   * priors", else none).
   */
  public TableParams(IMRequest req){
    m_request = req;
    // Null when the request has no cFields, so setDefaultFields can still apply.
    m_fields = req.getVals("cFields");
    m_sort = req.getVals("cSorts");
    Properties qf = req.getPropsWithPrefix("qf_");
    for(String key : qf.stringPropertyNames()){
      // substring(3) drops "qf_": "qf_STAT" becomes "STAT". An emptied filter input is left out,
      // which clears that filter.
      if(qf.getProperty(key).length() > 0) m_filters.setProperty(key.substring(3), qf.getProperty(key));
    }
    // A missing or bad number gives the default. There is no range check, so a cPage of 0 or less
    // is kept, and createLimitClause then lists all rows.
    m_page = toInt(req.getVal("cPage"), 1);
    m_pageSize = toInt(req.getVal("cPageSize"), DEFAULT_PAGESIZE);
    String exp = req.getVal("cExpMode");
    // Any other value, and a missing one, leaves "none".
    if(Arrays.asList("relevant priors", "all priors").contains(exp)) m_expMode = exp;
  }

  /** The number s, def when it is none. */
  protected static int toInt(String s, int def){
    try {
      // " 3 " gives 3, and "x" gives def.
      return s == null ? def : Integer.parseInt(s.trim());
    } catch(NumberFormatException e){
      return def;
    }
  }

  /** The request the parameters come from, or null. */
  public IMRequest getRequest(){
    return m_request;
  }

  public String[] getFields(){
    return m_fields;
  }

  public String[] getSort(){
    return m_sort;
  }

  /** The filters (never null): field -&gt; filter string. */
  public Properties getFilters(){
    return m_filters;
  }

  public Properties getExtraFilters(){
    return m_extraFilters;
  }

  public int getPage(){
    return m_page;
  }

  public int getPageSize(){
    return m_pageSize;
  }

  public String getExpMode(){
    return m_expMode;
  }

  public void setFields(String[] fields){
    m_fields = fields;
  }

  /** Sets the filters (field -&gt; filter string); null means none. */
  public void setFilters(Properties filters){
    m_filters = filters == null ? new Properties() : filters;
  }

  public void setExtraFilters(Properties filters){
    m_extraFilters = filters;
  }

  /** Sets the rows per page; 0 or less lists all. */
  public void setPageSize(int pageSize){
    m_pageSize = pageSize;
  }

  /** The fields, unless the request named some. */
  public void setDefaultFields(String[] fields){
    if(m_fields == null) m_fields = fields;
  }

  /** The sort, unless the request named one. */
  public void setDefaultSort(String[] sort){
    if(m_sort == null) m_sort = sort;
  }

  public void setSort(String[] sort){
    m_sort = sort;
  }

  /** The filters, unless the request gave some. */
  public void setDefaultFilters(Properties filters){
    // The defaults apply only when the request gave no filter at all. One request filter keeps out
    // every default.
    if(m_filters.isEmpty()) m_filters.putAll(filters);
  }

  /** The page, unless the request named one. */
  public void setDefaultPage(int page){
    // A cPage that was given but not a number still counts as named, so m_page stays 1.
    if(m_request == null || m_request.getVal("cPage") == null) m_page = page;
  }

  /** The page size (-1 lists all), unless the request named one. */
  public void setDefaultPageSize(int pageSize){
    if(m_request == null || m_request.getVal("cPageSize") == null) m_pageSize = pageSize;
  }

  /** The request parameters that the page passes on in its links. */
  public void setExtraParams(String[] names){
    m_extraParams = names;
  }

  public String[] getExtraParams(){
    return m_extraParams;
  }

  /** Splits fields given as "A,B" into single fields. */
  public static String[] decomposeFields(String[] fields){
    java.util.List<String> res = new java.util.ArrayList<String>();
    for(String f : fields){
      // "A, B,,C" gives A, B and C, with blanks and empty parts dropped.
      for(String s : f.split(",")) if(s.trim().length() > 0) res.add(s.trim());
    }
    return res.toArray(new String[0]);
  }

  private static IMProperties getPageDefaults(){
    return IMEnv.getConfigProperties(IMEnv.getEnv("CONF") + "/tableparams.cfg");
  }

  private static String[] getValues(String page, String key){
    String value = getPageDefaults().getProperty(page + "." + key);
    // Several values are separated by newlines: "DATE\nPANM" gives two fields.
    return value == null ? null : value.split("\n");
  }

  /**
   * True when default parameters are registered for the page.
   */
  public static boolean isPageRegistered(String page){
    Enumeration<?> e = getPageDefaults().keys();
    while(e.hasMoreElements()){
      // The "." keeps page "/a/x.jsp" from matching keys of "/a/x.jspx".
      if(((String)e.nextElement()).startsWith(page + ".")) return true;
    }
    return false;
  }

  /**
   * Returns the default fields of the page, or null.
   * @param is session of the user (the defaults are the same for every user)
   */
  public static String[] getDefaultFields(String page, IMSession is){
    return getValues(page, "fields");
  }

  /**
   * Returns the default sorts of the page ("a_" or "d_" and the field), or null.
   */
  public static String[] getDefaultSorts(String page){
    return getValues(page, "sorts");
  }

  /**
   * Returns the default filters of the page: field -> filter value.
   * A filter using "$USER" is left out when the session has no user.
   */
  public static Properties getDefaultFilters(String page, IMSession is){
    Properties filters = new Properties();
    String user = is == null ? null : is.getProfileUser();
    String prefix = page + ".qf_";
    IMProperties defaults = getPageDefaults();
    Enumeration<?> e = defaults.keys();
    while(e.hasMoreElements()){
      String key = (String)e.nextElement();
      if(!key.startsWith(prefix)) continue;
      String value = defaults.getProperty(key);
      // A filter naming the user is dropped when there is none, rather than kept with the literal
      // "$USER".
      if(value.indexOf("$USER") >= 0){
        if(user == null) continue;
        value = Helper.replace(value, "$USER", user);
      }
      // "/cases/index.jsp.qf_STAT" gives the field "STAT".
      filters.setProperty(key.substring(prefix.length()), value);
    }
    return filters;
  }

  /**
   * Returns the URL parameter that lets a page opened from this one come back to it.
   */
  public static String getBackParams(IMSession is){
    return "&cBack=" + Helper.URLEncode(getReturnURL(is));
  }

  /**
   * Returns the URL parameter naming the page to come back to after a new login.
   */
  public static String getLoginBackParams(IMSession is){
    return "&reg_dest=" + Helper.URLEncode(getReturnURL(is));
  }

  /**
   * The URL of the current page; a page without a query string gets its context.
   */
  private static String getReturnURL(IMSession is){
    String url = is.getDescribingURLString();
    // The context is added only when the URL has no query string, so an existing one is kept as it
    // is.
    if(url.indexOf('?') < 0 && is.imRequest != null
       && is.imRequest.m_context != null && is.imRequest.m_context.length() > 0){
      url += "?cContext=" + is.imRequest.m_context;
    }
    return url;
  }

  /** The query string of the request, "" when there is none. */
  public String getQueryString(){
    String query = m_request == null ? null : m_request.getQueryString();
    return query == null ? "" : query;
  }

  /** The context holding the page's state (see IMRequest.backupContext), or null. */
  private String getContext(){
    String context = m_request == null ? null : m_request.m_context;
    // An empty context counts as none.
    return context == null || context.length() == 0 ? null : context;
  }

  /**
   * The URL of a page of the table: cPage and the context of the page's state, or else the
   * table's parameters.
   */
  public String getPageLink(TableDescriptor desc, int page){
    String context = getContext();
    // With a context, only cPage and the context are sent, since the state is kept there. Without
    // one, PAGE is left out of the rest because cPage already leads.
    return desc.getIndexPage() + "?cPage=" + page + (context != null
      ? "&" + IMRequest.PARAMSFILE + "=" + Helper.URLEncode(context)
      : getPassParamsExcept(new String[]{"PAGE"}));
  }

  /** The fields as URL parameters ("&amp;cFields=..."), for the pages of a row's priors. */
  public String getRelevParams(){
    StringBuffer sb = new StringBuffer();
    appendParams(sb, "cFields", m_fields);
    return sb.toString();
  }

  /**
   * The table's state as URL parameters ("&amp;name=value"...): cFields (group FIELDS), cSorts
   * (SORT), the qf_ filters (FILTERS), cPage (PAGE), cPageSize (PAGESIZE) and the extra
   * parameters of the request (EXTRA), less the groups named in except.
   */
  public String getPassParamsExcept(String[] except){
    // A null except keeps every group.
    List<String> ex = Arrays.asList(except == null ? new String[0] : except);
    StringBuffer sb = new StringBuffer();
    if(!ex.contains("FIELDS")) appendParams(sb, "cFields", m_fields);
    if(!ex.contains("SORT")) appendParams(sb, "cSorts", m_sort);
    if(!ex.contains("FILTERS")){
      for(String f : m_filters.stringPropertyNames()) appendParams(sb, "qf_" + f, new String[]{m_filters.getProperty(f)});
    }
    if(!ex.contains("PAGE")) appendParams(sb, "cPage", new String[]{String.valueOf(m_page)});
    if(!ex.contains("PAGESIZE")) appendParams(sb, "cPageSize", new String[]{String.valueOf(m_pageSize)});
    // The extra parameters are copied from the request, so there must be one.
    if(!ex.contains("EXTRA") && m_extraParams != null && m_request != null){
      for(String name : m_extraParams) appendParams(sb, name, m_request.getVals(name));
    }
    return sb.toString();
  }

  /** The table's whole state as URL parameters (see getPassParamsExcept). */
  public String getPassParams(){
    return getPassParamsExcept(null);
  }

  private static void appendParams(StringBuffer sb, String name, String[] values){
    for(int i = 0; values != null && i < values.length; i++){
      sb.append('&').append(name).append('=').append(Helper.URLEncode(values[i]));
    }
  }

  private static void printHidden(JspWriter out, String name, String[] values) throws IOException {
    for(int i = 0; values != null && i < values.length; i++){
      // Name and value are HTML-encoded because both go into quoted attributes.
      out.println("<INPUT type=\"hidden\" name=\"" + Helper.htmlEncode(name) + "\" value=\""
        + Helper.htmlEncode(values[i]) + "\">");
    }
  }

  /**
   * Prints the hidden inputs that keep the table's state in the page size form (whose own
   * inputs are cPageSize, cPage, cResultLimit and cRefr): the context, or else the fields,
   * sorts, filters and extra parameters.
   */
  public void printPageFormParams(IMSession is) throws IOException {
    // With a context, only the context input is printed, since it holds the whole state.
    if(printContextFormParam(is)) return;
    printHidden(is.out, "cFields", m_fields);
    printSortAsForm(is.out);
    printFiltersAsForm(is.out);
    for(int i = 0; m_extraParams != null && m_request != null && i < m_extraParams.length; i++){
      printHidden(is.out, m_extraParams[i], m_request.getVals(m_extraParams[i]));
    }
  }

  /**
   * Prints the context of the page's state as a hidden input.
   * @return false when there is no context (nothing printed)
   */
  public boolean printContextFormParam(IMSession is) throws IOException {
    String context = getContext();
    if(context == null) return false;
    printHidden(is.out, IMRequest.PARAMSFILE, new String[]{context});
    return true;
  }

  public void printSortAsForm(JspWriter out) throws IOException {
    printHidden(out, "cSorts", m_sort);
  }

  public void printPageSizeAsForm(JspWriter out) throws IOException {
    printHidden(out, "cPageSize", new String[]{String.valueOf(m_pageSize)});
  }

  public void printFiltersAsForm(JspWriter out) throws IOException {
    for(String f : m_filters.stringPropertyNames()) printHidden(out, "qf_" + f, new String[]{m_filters.getProperty(f)});
  }

  /** Prints the request's auto refresh (cRefr), if any, as a hidden input. */
  public void printRefreshAsForm(JspWriter out) throws IOException {
    printHidden(out, "cRefr", m_request == null ? null : m_request.getVals("cRefr"));
  }
}
