package mellevex.tables;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.util.Enumeration;
import java.util.Properties;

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

  public TableParams(){
  }

  /**
   * The parameters of a request: cFields, cSorts, the "qf_&lt;field&gt;" filters (empty ones
   * left out), cPage and cPageSize.
   */
  public TableParams(IMRequest req){
    m_request = req;
    m_fields = req.getVals("cFields");
    m_sort = req.getVals("cSorts");
    Properties qf = req.getPropsWithPrefix("qf_");
    for(String key : qf.stringPropertyNames()){
      if(qf.getProperty(key).length() > 0) m_filters.setProperty(key.substring(3), qf.getProperty(key));
    }
    m_page = toInt(req.getVal("cPage"), 1);
    m_pageSize = toInt(req.getVal("cPageSize"), DEFAULT_PAGESIZE);
  }

  /** The number s, def when it is none. */
  protected static int toInt(String s, int def){
    try {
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

  private static IMProperties getPageDefaults(){
    return IMEnv.getConfigProperties(IMEnv.getEnv("CONF") + "/tableparams.cfg");
  }

  private static String[] getValues(String page, String key){
    String value = getPageDefaults().getProperty(page + "." + key);
    return value == null ? null : value.split("\n");
  }

  /**
   * True when default parameters are registered for the page.
   */
  public static boolean isPageRegistered(String page){
    Enumeration<?> e = getPageDefaults().keys();
    while(e.hasMoreElements()){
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
      if(value.indexOf("$USER") >= 0){
        if(user == null) continue;
        value = Helper.replace(value, "$USER", user);
      }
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
    if(url.indexOf('?') < 0 && is.imRequest != null
       && is.imRequest.m_context != null && is.imRequest.m_context.length() > 0){
      url += "?cContext=" + is.imRequest.m_context;
    }
    return url;
  }
}
