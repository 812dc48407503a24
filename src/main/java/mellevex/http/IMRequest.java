package mellevex.http;

import mellevex.actions.UserList;
import mellevex.exception.IMContextException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.jsputil.FolderToolbox;
import mellevex.lists.GenericUserList;
import mellevex.lists.ListDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.IMStringTokenizer;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * A wrapper around  javax.servlet.http.HttpServletRequest.
 * Reads all request params into a  Hashtable during construction.
 * Performs multifield processing of parameters.
 * In addition, provides methods for saving parameters into files
 * and loading them back.
 */

public class IMRequest {

  private static final String LISTEXPANDED = "list_expanded";

  // if cContext value is not empty IMRequest loads
  // parameter values from file specified in cContext parameter
  // after that IMRequest processes request in accordance with parameter values
  public final static String PARAMSFILE = "cContext";

  public String     m_method;       // GET, POST value
  public  String    m_context = null; // cContext value
  Hashtable<String, String[]>         m_params; // request parameter table
  Hashtable<String, String[]> m_expandedParams = null; // expanded request parameter table
  Enumeration<?>                      m_parSeq; // parameter names sequence
  private String    m_user = null;      // user name
  private String    m_sessionID = null; // user session identifier
  private IMSession m_is = null;        // user session information
  private HttpServletRequest m_request = null; // HTTP request
  private ListDescriptor       m_listDesc = 
    new ListDescriptor();

/**
 * Constructs an empty IMRequest object.
 */
  public IMRequest(){
    m_params = new Hashtable<String, String[]>();
    m_method = null;
  }

  /**
   * Constructs IMRequest object from javax.servlet.http.HttpServletRequest object.
   * Calls  buildSet() to fill up request parameter table.
   *
   * @param m_request javax.servlet.http.HttpServletRequest HTTP request.   */
  public IMRequest(HttpServletRequest m_request){
    m_params = new Hashtable<String, String[]>();
    buildSet(m_request);
    this.m_request = m_request;
    m_listDesc.process(null, this);
  }

  /**
   * Constructs IMRequest object from IMSession object
   * and merges the current context.
   *
   * @param is user session information.
   */
  public IMRequest(IMSession is){
    this(is, true);
  }

  /** 
   * Constructs IMRequest object from IMSession object.
   *
   * @param is user session information.
   * @param merge indicates whether current context should be merged or not 
   */ 
  public IMRequest(IMSession is, boolean merge){
   
    this(is.request);
    this.m_is = is;
    m_user = m_is.regID;
    m_sessionID = m_is._sid;
    // The context name is recorded even when merge is false, so checkContext, save and
    // deleteContextFile can still use it later.
    if(m_params.containsKey(PARAMSFILE)){
      m_context = m_params.get(PARAMSFILE)[0];
      if(merge){
        mergeContext();
      }
    }
    
    // The descriptor is processed again because the merged context can change the list parameters
    // it reads.
    m_listDesc.process(null, this);
    Enumeration<String> e = m_params.keys();
    while(e.hasMoreElements()){
      String parName = e.nextElement();
      // Any user-list field or "qf_" filter parameter triggers list expansion once. The loop
      // breaks so expandList runs only one time, even when several such keys are present.
      if(UserList.USERLISTFIELDS.contains(parName) || 
          parName.startsWith("qf_")){
        String cIndexPage = this.getVal("cIndexPage");
        if(cIndexPage == null || cIndexPage.length() == 0){
          // With no explicit index page, the current request URI serves as the page whose default
          // fields, sorts and filters apply.
          cIndexPage = m_is.request.getRequestURI();
        }
      
        expandList(cIndexPage, m_is);
        break;
      }
    }
   // Every context named in cDisposableContext is deleted once it has been read. The key is then
   // removed so the names are not carried into later forms or saved contexts. When the request's
   // own context is deleted, m_context is dropped too, so checkContext does not find it missing.
   if(m_params.containsKey("cDisposableContext")){
     String[] disposable = getVals("cDisposableContext");
     for(int i = 0; i < disposable.length; i++){
       String contextName = disposable[i];
       if(deleteContextFile(contextName) && contextName.equals(m_context)){
         m_context = null;
       }
     }
     m_params.remove("cDisposableContext");
   }
   // The descriptor is processed a third time so it reflects both the expanded list and the
   // removal of cDisposableContext.
   m_listDesc.process(null, this);

  }

  /**
   * Returns list descriptor for this request
   */
  public ListDescriptor getListDescriptor(){
    return m_listDesc;
  }   

  /**
   * Checks if the specified context is valid.
   * Throws IMContextException otherwise
   * @throw IMContextException
   */
  public void checkContext() throws IMContextException{
    if(m_context != null){
      if(m_context.length() > 0) {
        String fileName = getContextFileName(m_context);
        File f = new File(fileName);
        // A context counts as valid only when its file resolves inside this session's folder and
        // exists on disk. A null or empty context passes without any check.
        if(!isInSessionFolder(fileName) || !f.exists()){
          throw new IMContextException
            ("This page has been expired (context "+
             m_context + " is missing)");
        }
      }
    }
  }

  public static String getContextFileName(String userName, String sessionID, String contextName){
    String homePath = 
      IMEnv.getEnv("USERS_DATA")+"/"+userName;
    // Example: user "u1", session "s9", context "Context_3" gives
    // USERS_DATA/u1/Session_s9/Context_3.rec.
    return homePath+"/Session_"+sessionID+"/"+contextName+".rec";
  }

  public String getContextFileName(String contextName){
    return getContextFileName(m_user, m_sessionID, contextName); 
  }

  private boolean isInSessionFolder(String fileName){
    try {
      String base = new File(IMEnv.getEnv("USERS_DATA")+"/"+m_user+"/Session_"+m_sessionID)
        .getCanonicalPath();
      String path = new File(fileName).getCanonicalPath();
      // Requiring the separator after the base rejects a sibling folder whose name merely begins
      // with the same text, and canonical paths resolve ".." segments and links first, so a
      // context name such as "../x" cannot reach outside the session folder.
      return path.startsWith(base + File.separator);
    } catch(IOException ioe){
      return false;
    }
  }

/** Merges context file specified by cContext parameter with current
 * request parameters.
 */           
  public void mergeContext(){
    mergeContext(null);
  }

  public void mergeContext(String cIndexPage){
    String fileName = getContextFileName(m_context);
    // The cContext key is removed before merging, so a cContext value stored inside the file can
    // be merged back in, because the file never overwrites keys that are already present.
    m_params.remove(PARAMSFILE);
    // A context name that resolves outside the session folder is ignored without error, and only
    // the list descriptor is refreshed.
    if(isInSessionFolder(fileName)){
      mergePropsFile(fileName, false);
    }
    m_listDesc.process(null, this, cIndexPage);
  }

  public void stickToContext(String cIndexPage){
    if(m_context != null && m_context.length() > 0){
      loadContext(m_context);
    } else {
      String context = this.getVal("cContext");
      if(context != null && context.length() > 0){
        m_context = context;
        loadContext(m_context);
      }
    }
    m_listDesc.process(null, this, cIndexPage);
  }

 
  /**
   *  Deletes context file
   */
  public void deleteContextFile(){
    if(m_context != null)
     deleteContextFile(m_context);
  }

  private boolean deleteContextFile(String contextName){
    String fileName = getContextFileName(contextName);
    if(!isInSessionFolder(fileName)){
      return false;
    }
    File f = new File(fileName);
      return f.delete();
  }  


  /**
   * Saves current parameters into a new context file with a unique name.
   * Returns the name of the new context.
   */
  public String backupContext(){
    String fileName = createUniqueName(m_user, m_sessionID);
    passAsFile(fileName);
    return fileName;
  }

  public String backupContextExcept(String excepts){
    String fileName = createUniqueName(m_user, m_sessionID);
    passAsFileExcept(fileName, excepts);
    return fileName;
  }
  
  /**
   * Expands list if necessary
   */
  public void expandList(){
     expandList(null, m_is);  
  }

  public void expandList(String cIndexPage){
     expandList(cIndexPage, m_is);  
  }

  public boolean isListExpanded(){
    return "true".equals(getVal(LISTEXPANDED));
  }

  public void expandList(String cIndexPage, IMSession is){
    // The list_expanded marker makes expansion happen once per parameter set. Later calls only
    // save the folder properties again.
    if(isListExpanded()){
      if(m_listDesc.isStateFolder()){
        FolderToolbox.saveFolderProps(this);
      }
      return;
    }
    Helper.DEBUG("IMRequest.expandList", "m_listDesc=" + m_listDesc);
    // The marker is set before merging, so a saved list file that is merged in cannot clear it,
    // because existing keys are kept.
    setProperty(LISTEXPANDED, "true");
    if(m_listDesc.isStateSaved()
       || m_listDesc.isStateFolder()
       ){
      if(!m_listDesc.isStateSavedDefault()
         &&
         !m_listDesc.isStateFolder()
         ){
        // The list parameter is removed so that the value stored in the saved list file replaces
        // it. This applies to non-default saved lists, not to folders.
        m_params.remove(m_listDesc.getListParameterName());
      }
      if(m_listDesc.isStateNewCompound()){
         // A new compound list takes its settings from the file but not its "qf_" filters or its
         // compound and container list names.
         mergePropsFileWOFilters(m_listDesc.getFileName(), false);  
      } else {
         mergePropsFile(m_listDesc.getFileName(), false);
      }
      m_listDesc.process(is==null?null:is.getProfileUser(), this);
    }
    if(m_listDesc.isStateFolder()){
      FolderToolbox.saveFolderProps(this);
    }
    if(!m_listDesc.isStateCustom()){
      // A list type of -1 has no registered pages, so the first-page fallback is skipped and
      // cIndexPage stays null.
      if(cIndexPage == null && m_listDesc.getListType() != -1){
        List<?> pages = 
          GenericUserList.getPages(m_listDesc.getListType());
        if(pages != null && pages.size() > 0){
          cIndexPage = (String)pages.get(0);
        }
      }
      if(cIndexPage != null && TableParams.isPageRegistered(cIndexPage)){
        String[] paramValues = null;
        try {
          paramValues = TableParams.getDefaultFields(cIndexPage, is);
        } catch(RuntimeException re){
          return;
        }
        // Defaults only fill gaps. A value for cFields, cSorts or a "qf_" filter that is already
        // in the request always wins.
        if(paramValues != null && !m_params.containsKey("cFields")){
          m_params.put("cFields", paramValues);
        }
        paramValues = TableParams.getDefaultSorts(cIndexPage);
          if(paramValues != null && !m_params.containsKey("cSorts")){
             m_params.put("cSorts", paramValues);
          }
          Properties defaultFilters = 
             TableParams.getDefaultFilters(cIndexPage, is);
          Enumeration<?> filterNames = defaultFilters.keys();
          while(filterNames.hasMoreElements()){
             String filterName = (String)filterNames.nextElement();
             String[] defFilterVal = {defaultFilters.getProperty(filterName)};
             String filName = "qf_"+filterName;
             if(!m_params.containsKey(filName)){
               m_params.put(filName, defFilterVal);
             }
          }
      }
    }
  }

/** Sets value of the property with specified name to
 * specified value.
 * @param propertyName property name
 * @param value value to set
 */
 public void setProperty(String propertyName, String value){
   String[] valueArray = new String[1];
   valueArray[0] = value;
   setProperty(propertyName, valueArray);
 }

/** Sets value of property with specified name to
 * specified value.
 * @param propertyName property name
 * @param value value to set
 */
 public void setProperty(String propertyName, String[] value){
   m_params.put(propertyName, value);
 }
 
 /**
  * Deletes property
  */
 public void delProperty(String propertyName){
   m_params.remove(propertyName);   
 } 

 /**
  * For a given context name, reads context file, clears all parameters and loads
  * values from file
  */
 public void loadContext(String contextName){
   loadContext(contextName, null);      
 }
 /**
  * For a given context name, reads context file, clears all parameters and
  * loads values from file.
  * Merges parameters from the file with CIndexPage.
  */
 public void loadContext(String contextName, String cIndexPage){
   // Every current parameter is dropped first, so after the merge the table holds only what the
   // context file contains.
   m_params.clear();
   m_context = contextName;
   mergeContext(cIndexPage);   
 }
 /**
  *  Delete all parameters with names having  specified prefix
  */ 
 public void delPropsWithPrefix(String prefix){
   initParSeq();
   // Removing keys while walking a Hashtable key enumeration does not throw, although some keys
   // may be missed.
   while(hasMoreParNames()){
    String parName = nextParName();
    if(parName.startsWith(prefix)){
      delProperty(parName);
    }
   }
 }
 /**
  *  Get all parameters with names have specified prefix
  */ 
 public Properties getPropsWithPrefix(String prefix){
   Properties props = new Properties();
   initParSeq();
   while(hasMoreParNames()){
    String parName = nextParName();
    if(parName.startsWith(prefix)){
      props.setProperty(parName, getVal(parName));
    }
   }
   return props;
 }


/**
 * Returns current session object.
 */ 
 public IMSession getSession(){
   return m_is;
 }


/**
 * Merges current parameters with parameters stored in
 * props file, set overwrite parameter to true for overriding
 * existing parameters.
 */     
 public void mergePropsFile(String propFileName, boolean overwrite){
   IMProperties props = new IMProperties();
   props.recRead(propFileName);
   Enumeration<?> e = props.keys();
   List<String> list = new ArrayList<String>();
   while(e.hasMoreElements()){
     String parName = (String)e.nextElement();
     // When overwrite is false, keys already in the request take priority over the file. A
     // multi-line value is split into one array element per line, and a trailing "\r" is stripped
     // so CRLF-saved files give the same values.
     if(!m_params.containsKey(parName) || overwrite){
      String parValue = props.getProperty(parName);
      StringTokenizer st = new StringTokenizer(parValue, "\n");              
      list.clear();
      while(st.hasMoreTokens()){
        String token = st.nextToken();
        if(token.endsWith("\r")){
          token = token.substring(0, token.length() - 1);
        }
        list.add(token);
      }
      // The list is reused across keys, so toArray has to copy it here before it is cleared for
      // the next key.
      m_params.put(parName, list.toArray(new String[0]));
     }
   }
 }

 private void mergePropsFileWOFilters(String propFileName, boolean overwrite){
   IMProperties props = new IMProperties();
   props.recRead(propFileName);
   Enumeration<?> e = props.keys();
   List<String> list = new ArrayList<String>();
   while(e.hasMoreElements()){
     String parName = (String)e.nextElement();
     // These keys are skipped even when overwrite is true, so filters and compound or container
     // membership from the file never reach the request.
     if(parName.startsWith("qf_") || 
        parName.equals("cCompoundLists") 
        || 
        parName.equals("cContainerLists")){
       continue;
     }
     if(!m_params.containsKey(parName) || overwrite){
      String parValue = props.getProperty(parName);
      StringTokenizer st = new StringTokenizer(parValue, "\n");              
      list.clear();
      while(st.hasMoreTokens()){
        String token = st.nextToken();
        if(token.endsWith("\r")){
          token = token.substring(0, token.length() - 1);
        }
        list.add(token);
      }
      m_params.put(parName, list.toArray(new String[0]));
     }
   }
 }


/**
 *  Returns parameter table.
 */
 public Hashtable<String, String[]> getParTable(){
   // The returned table is a shallow copy. Callers can add or remove keys without touching this
   // request, but the value arrays are shared.
   return new Hashtable<String, String[]>(m_params);   
 }

/**
 *  Returns true if there are no parameters.
 */
 public boolean isEmpty(){
   return m_params.isEmpty();
 }

/**
 * Initializes parameter sequence enumerator for further use.
 */
public boolean initParSeq(HttpServletRequest request){
   m_parSeq = request.getParameterNames();
   return m_parSeq.hasMoreElements();
}

 /**
 * Initializes parameter sequence enumerator for further use.
 */
public boolean initParSeq(){
   m_parSeq = m_params.keys();
   // This returns true when the table is empty, which is the opposite sense of the overload that
   // takes a request.
   return m_params.isEmpty();
}

/**
 * Returns true if next parameter name exists
 */
 public boolean hasMoreParNames(){
   return m_parSeq.hasMoreElements();
 }

/**
 * Returns next parameter name.
*/
public String nextParName(){
  return (String)m_parSeq.nextElement();
}	

  /**
   * Cuts parameters by newline symbol 
   * Returns token array.
   * 
   * @param p array of parameter values that are sequences of tokens
   * divided by newline symbol
   * @return array of tokens
   */
  private static String[] tokenizeParams(String[] p) {
        List<String> newP = new ArrayList<String>();
	// Each submitted value is split on newlines, so a value like "a\nb" becomes two values. Saved
	// contexts rely on this because they join multiple values with "\n".
	for (int i=0; i<p.length; i++) {
          IMStringTokenizer st =
            new IMStringTokenizer(p[i],'\n');
	  while (st.hasMoreTokens()){
            String token = st.nextToken();
              newP.add(token);
          }
        }
        return newP.toArray(new String[0]);
  }
  
  /**
   * Builds parameter table from HTTP request.
   *
   * @param r HTTP request object.
   */
   void buildSet(HttpServletRequest r){
      m_method = r.getMethod();
      initParSeq(r);
      while (hasMoreParNames()) {
          String pName = nextParName(); //parameter name
	  // values array
          String[] p = tokenizeParams(r.getParameterValues(pName));
	  m_params.put(pName, p);
      }
   }

  
/**
 * Checks if specified parameter exists.
 * @param pName parameter name to check.
 */
   public boolean exist(String pName){
      return m_params.containsKey(pName);
   }

/**
 * Returns number of specified parameter values.
 * @param pName parameter name.
 */
 public int size(String pName){
   // -1 means absent or no parameters at all. Callers test size(...) > i, so -1 and 0 both give
   // null.
   if(isEmpty())return -1;
   if(exist(pName)){
     String[] cPar = m_params.get(pName);
     return cPar.length;
   } 
   return -1;
 }   
   
/** Returns specified i-th value of the specified parameter.
 * 
 * @param pName parameter name.
 * @param i parameter value number.
 */
   public String getVal(String pName, int i){
      if(i<0)return null;
      if(size(pName)>i){
	String[] cPar=m_params.get(pName);
	return  cPar[i];
      } 
      return null;
   }

/** Returns first value of the specified parameter.
 * If parameter is not presented in the table returns null. 
 * @param pName parameter name.
 */
   public String getVal(String pName){
     if(size(pName)>0){
        String[] cPar=m_params.get(pName);
	return cPar[0];
     }
     return null;
   }

/** Returns first value of the specified parameter.
 * If parameter is not presented in the table returns defVal
 * @param pName parameter name.
 */
   public String getVal(String pName, String defVal){
     if(size(pName)>0){
        String[] cPar=m_params.get(pName);
	return cPar[0];
     }
     return defVal;
   }
   

   /**
    * Returns all values of the specified parameter.
    * If parameter is not presented in the table returns null.
    *
    * @param pName parameter name.
    */
   public String[] getVals(String pName)  {
     // On an empty table this returns null. Otherwise it returns the stored array itself, not a
     // copy.
     if(isEmpty()) return null;
     return m_params.get(pName);
   }

   public String digUpVal(String pName, int n){
    if(n<0)return null;
    String[] values = digUpVals(pName);
    if(values != null && values.length > n)return values[n];
    return null;
   }

   public String digUpVal(String pName){
    return digUpVal(pName, 0);
   }

   public String digUpVal(String pName, String defVal){
    String out = digUpVal(pName);
    if(out == null)return defVal;
    return out;
   }

   /**
    * This expands a copy of the parameters once and caches the result. It temporarily swaps
    * m_params and m_listDesc, so it must not run concurrently with other use of this request.
    * Changes made after the first call are not reflected in the cache.
    */
   private void createExpandedParams(){
     if( m_expandedParams == null){
      Hashtable<String, String[]> params = new Hashtable<String, String[]>(m_params);
      ListDescriptor listDesc = m_listDesc;

      m_listDesc = new ListDescriptor();
      m_listDesc.process(null, this);
      //!this method is not thread safe!
      expandList();
      m_listDesc = listDesc;      
      m_expandedParams = m_params;
      m_params = params;
     }          
   }

   /**
    * Unexpanded values win. The expanded table is consulted only when the name is missing, and
    * m_params is restored before returning.
    */
   public String[] digUpVals(String pName)  {
     String[] val = getVals(pName);
     if(val != null)return val;
     createExpandedParams();
     Hashtable<String, String[]> params = m_params;
     m_params = m_expandedParams;
     val = getVals(pName);
     m_params = params;
     return val;
   }
   
   
/* PASS FORMS */
/** Creates HIDDEN INPUT (passed as string) form
 *  with selected type
 *  This is primary passing function (simple forwarding).
 *
 *  @param parNamesList Comma-separated parameter names list.
 */
  public String passAsForm(String parNamesList){
    return passAsForm(parNamesList, ',');
  }

/** Creates HIDDEN INPUT (passed as string) form 
 *  with selected type
 *  This is primary passing function (simple forwarding).
 *
 *  @param parNamesList String with separated parameter names.
 *  @param separator is delimeter char between parameter names in list
 */
  public String passAsForm(String parNamesList, char separator){
     if(isEmpty()) return "\n<!-- Empty request! for passAsForm() -->\n"; 
     if(parNamesList == null || "".equals(parNamesList))
       return "\n<!-- Empty parNamesList!" +
              " for passAsForm() -->\n";
     StringBuffer result = new StringBuffer("\n");
     StringTokenizer st = new StringTokenizer(parNamesList, String.valueOf(separator));
     while(st.hasMoreTokens()){
       String key = st.nextToken();
       // Each value of a multi-valued parameter becomes its own hidden input. Names that are not
       // present produce nothing because size returns -1.
       for(int i=0; i<size(key); i++) {
         result
           .append("<INPUT TYPE='HIDDEN' NAME='")
           .append(Helper.htmlEncode(key))
           .append("' VALUE='")
           .append(Helper.htmlEncode(getVal(key,i)))
           .append("'>\n");
       }
    }
    return result.toString();	   
  }

/** Creates HIDDEN INPUT (passed as string) form for whole parameter
 *  table.
 */
  public String passAsFormAll(){
    return  passAsFormExcept("", ',');
  }

  
  /** Creates HIDDEN INPUT (passed as string) form for whole parameter
   *   table. Except parameters specified in exceptNamesList.
   *   @param exceptNamesList list of parameter names separated by
   *   separator char that will be excluded from output stream
   *   @param separator is delimeter char between parameter names in list
   */
   public String passAsFormExcept(String exceptNamesList, char separator){
     if(isEmpty()) {return "\n<!-- Empty request! -->\n";}
     if(exceptNamesList == null) exceptNamesList = "";
     Properties propFilter = new Properties();
     StringTokenizer st =
       new StringTokenizer(exceptNamesList, String.valueOf(separator));
     while(st.hasMoreTokens()){
       propFilter.setProperty(st.nextToken(),"");
     }
     StringBuffer result = new StringBuffer("\n");
     initParSeq();
     while(hasMoreParNames()){
       String key = nextParName();
       if(!propFilter.containsKey(key)){
         for(int i=0; i<size(key); i++){
           result
             .append("<INPUT TYPE='HIDDEN' NAME='")

             .append(Helper.htmlEncode(key))
             .append("' VALUE='")
             .append(Helper.htmlEncode(getVal(key,i)))
             .append("'>\n");
         }
       }
     }
     return result.toString();
   }

   /** Creates HIDDEN INPUT (passed as string) form for whole parameter
   *   table. Except parameters specified in exceptNamesList.
   *   @param exceptNamesList list of parameter names separated by ","
   *   char that will be excluded from output stream
   */
  public String passAsFormExcept(String exceptNamesList){
     return passAsFormExcept(exceptNamesList, ',');
  }

  
/** Creates HTTP parameter string for whole parameter
   *   table except parameters from exceptNamesList.
   *   @param exceptNamesList list of parameter names separated by
   *   separator char that will be excluded from output stream
   *   @param separator is delimeter char between parameter names in list
   */
  public String passParamsExcept(String exceptNamesList, char separator) {
    if (isEmpty())
      return "";
    if (exceptNamesList == null) exceptNamesList = "";
    Properties propFilter = new Properties();
    StringTokenizer st = new StringTokenizer(exceptNamesList, String.valueOf(separator));
    while (st.hasMoreTokens()) {
      propFilter.setProperty(st.nextToken(), "");
    }
    StringBuffer result = new StringBuffer("");
    initParSeq();
    while (hasMoreParNames()) {
      String key = nextParName();
      if (!propFilter.containsKey(key)) {
        for (int i = 0; i < size(key); i++) {
          // Only values are URL-encoded, not keys, and the result always ends with '&' when it is
          // not empty.
          result
            .append(key)
            .append('=')
            .append(Helper.URLEncode(getVal(key, i)))
            .append('&');
        }
      }
    }
    return result.toString();
  }

  /** Creates HTTP parameter string for whole parameter
   *   table. Except parameters specified in exceptNamesList.
   *   @param exceptNamesList list of parameter names separated by ","
   *   char that will be excluded from output stream
   */
  public String passParamsExcept(String exceptNamesList) {
    return passParamsExcept(exceptNamesList, ',');
  }

  private static long COUNTER = 0;

  public static String createContextName(IMSession is) {
    return createUniqueName(is.regID, is._sid);
  }

  /**
   * The method is synchronized so two threads cannot get the same counter value. Names whose .rec
   * file already exists are skipped, because the counter starts again from 0 on each run.
   */
  private static synchronized String createUniqueName(String userID, String sessionID) {
    String result = "Context_" + COUNTER++;
    while(new File(IMEnv.getEnv("USERS_DATA") + "/" + userID + "/Session_" + sessionID + "/" + result + ".rec").exists()) {
      result = "Context_" + COUNTER++;
    }
    return result;
  }

/** Writes request parameter table to a context file.
 *   
 * @param newFileName - name to which new file is to be write
 * @param exceptionsNamesList - list of parameter names separated by
 *   ',' chars which will not be stored in file
 */    
   public String passAsFileExcept(String newFileName, String exceptionsNamesList) {
	  Set<String> excepts = new HashSet<String>();
	  if(exceptionsNamesList != null){
	     StringTokenizer st = new StringTokenizer(exceptionsNamesList, ",");
	     while(st.hasMoreTokens()){
		excepts.add(st.nextToken().trim());
	     }
	  }
	  // cResultID is never stored in a context file, even when the caller does not list it.
	  excepts.add("cResultID");

	  IMProperties prop = new IMProperties();
	  Enumeration<String> parNamesEnum = m_params.keys();
	  while(parNamesEnum.hasMoreElements()){
	   String parName = parNamesEnum.nextElement();
		if(excepts.contains(parName)) continue;
	    String[] value = m_params.get(parName);
	    String parValue = "";
	    // Multiple values are joined with "\n", which mergePropsFile and tokenizeParams split
	    // again when the file is loaded. A value that itself contains a newline therefore comes
	    // back as several values.
	    if(value.length>0){
		 parValue = value[0];
		 for(int i = 1; i < value.length; i++){
		  parValue += "\n" + value[i];
		 }
	    }
	    prop.setProperty(parName, parValue);
	  }
	  String fileName = null;
	  // When no user is known, it is looked up from the most recent sign-on for the session. A
	  // database error leaves m_user null, which leads to the exception below.
	  if(m_user == null && m_sessionID != null) {
		  String query =
			"select USERID from Session where SID=? Order by SIGNON DESC";

		  try {
			 PreparedStatement ps = IMEnv.getDB().prepareStatement(query);
			 try {
			    ps.setString(1, m_sessionID);
			    ResultSet rs = ps.executeQuery();
			    if (rs.first())
				   m_user = rs.getString("USERID");
			 } finally {
				ps.close();
			 }
		  } catch (SQLException sqle) {
			 ;
		  }
	  }
	  if(m_user != null && m_sessionID != null){
      if(newFileName == null){
         newFileName = createUniqueName(m_user, m_sessionID);
      }
	    fileName = getContextFileName(newFileName);
	    if(!isInSessionFolder(fileName)){
	      throw new RuntimeException("Error: invalid context name ("
	          + newFileName + ")");
	    }
	    // A successful save makes the written file the current context of this request.
	    m_context = newFileName;
	  }else{
	    throw new RuntimeException("Error: userName and/or sessionID is NULL! ("
			  + m_user + ", " + m_sessionID + ")");
	  }      
	  // The folder is known only now that user and session id have been checked.
	  File dest = 
			new File(IMEnv.getEnv("USERS_DATA")+"/"+m_user+"/Session_"+m_sessionID);

	  // A session ID of the form "<user>.sid" has its whole session folder removed before every
	  // save, so only the context being written survives.
	  if(m_sessionID.equals(m_user + ".sid")) {
			Helper.removeDirectoryRecursively(dest.getAbsolutePath());
      }

	  // The external script runs only when the session folder is missing, and it is given the user
	  // name and HOME.
	  if(!dest.exists()){
		  String [] cmd = new String [2];
		  String [] envp = new String[1];
		  cmd[0] = IMEnv.getEnv("CASES_HOME")+"/removesessiondirs.sh";
		  cmd[1] = m_user;
		  envp[0] = "HOME="+IMEnv.getEnv("HOME");
		  Helper.runCommandEx(cmd, envp);
	  }

	  prop.recWrite(fileName);  
	  return m_context;
   }

  public String passAsFile(String newFileName) {
     return passAsFileExcept(newFileName, null);
  }

  
  
 public void save(){
	 // With no current context (null), a new unique context name is generated and becomes
	 // m_context.
	 passAsFile(m_context);
 }

/**  Calls getQueryString() of javax.servlet.http.HttpServletRequest. */
   public String getQueryString(){
      if(m_request != null) return m_request.getQueryString();
      return null;
   }

/** javax.servlet.http.HttpServletRequest.getRequestURI() */
   public String getRequestURI(){
      if(m_request != null) return m_request.getRequestURI();
      return null;
   }

/**  Returns Enumeration of parameter names */
 public Enumeration<String> getParameterNames() {
   return m_params.keys();
 }

 public Set<String>         digUpParameterNames() {
    createExpandedParams();
   return m_expandedParams.keySet();
 }
 
/** javax.servlet.http.HttpServletRequest.getRemoteAddr() */
   public String getRemoteAddr(){
      // This throws NullPointerException when the request was built without an HTTP request.
      return m_request.getRemoteAddr();
   }
   
/** Returns javax.servlet.http.HttpServletRequest object */
   public HttpServletRequest getHttpRequest(){
      return m_request;
   }

/** For debug purposes returns String presentation for current
 * parameter table 
*/
  public String toString(){
    StringBuffer result = new StringBuffer("");
    Enumeration<?> e = m_params.keys();
    while(e.hasMoreElements()){
      String parName = (String)e.nextElement();
      String parValue = Helper.array2String(m_params.get(parName)); 	
      result.append(parName + "->\"" + parValue + "\", \n");
    }
    return result.toString();
  }

}
