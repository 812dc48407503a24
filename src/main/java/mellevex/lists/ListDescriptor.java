package mellevex.lists;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.io.File;
import java.util.Enumeration;

/**
 * Describes the user list a request works on, as named by its list parameters:
 * <UL>
 * <LI><code>cList_&lt;type&gt;=owner/name</code> a saved list of that list type
 *     (an empty name is the owner's default list; without "owner/" the list belongs to the
 *     profile user),
 * <LI><code>cFolder=name</code> a study folder, whose view settings are kept per user,
 * <LI><code>cCompoundLists=owner/name</code> (several values) a new compound list of worklist
 *     lists, not saved yet.
 * </UL>
 * Without any of them the list type comes from <code>cListType</code> or from the index page,
 * and the request is "custom" when it carries its own "qf_" filters. Otherwise the profile
 * user's default list applies, when there is one.
 */
public class ListDescriptor {

  /** prefix of the list parameter; the list type follows it */
  public static final String LISTPARAM = "cList_";
  public static final String FOLDERPARAM = "cFolder";
  public static final String COMPOUNDPARAM = "cCompoundLists";
  public static final String CONTAINERPARAM = "cContainerLists";

  /**
   * These values index STATENAMES, so the two must stay in the same order.
   */
  private static final int NONE = 0;
  private static final int CUSTOM = 1;
  private static final int SAVED = 2;
  private static final int SAVED_DEFAULT = 3;
  private static final int FOLDER = 4;
  private static final int NEW_COMPOUND = 5;
  private static final String[] STATENAMES =
    { "none", "custom", "saved", "saved default", "folder", "new compound" };

  private int    m_state = NONE;
  private int    m_listType = -1;
  private String m_owner = null;
  private String m_name = null;
  private String m_paramName = null;
  private String m_fileName = null;

  /**
   * Constructs a descriptor of no list; process() fills it from a request.
   */
  public ListDescriptor(){
  }

  /**
   * Constructs the descriptor of a saved list.
   * An empty owner lets the name be given as "owner/name".
   */
  public ListDescriptor(int listType, String owner, String name){
    // Only the first slash splits: an empty owner with "u1/x" gives owner "u1" and name "x".
    if((owner == null || owner.length() == 0) && name != null && name.indexOf('/') >= 0){
      owner = name.substring(0, name.indexOf('/'));
      name = name.substring(name.indexOf('/') + 1);
    }
    // the default list has the empty name, which setList reads from "owner/"
    setList(listType, owner, "".equals(name) ? owner + "/" : name);
  }

  /**
   * Reads the list parameters of the request.
   * @param user the profile user; null takes the one of the request's session
   */
  public void process(String user, IMRequest req){
    process(user, req, null);
  }

  /**
   * Reads the list parameters of the request.
   * @param user the profile user; null takes the one of the request's session
   * @param cIndexPage page whose list type applies when no list is named;
   *   null takes cIndexPage or the request URI
   */
  public void process(String user, IMRequest req, String cIndexPage){
    // Every field is reset first, so a reused descriptor keeps nothing from an earlier request.
    m_state = NONE;
    m_listType = -1;
    m_owner = m_name = m_paramName = m_fileName = null;
    // Without a session the user stays null. A folder, the default list and names without "owner/"
    // are then all rejected.
    if(user == null && req.getSession() != null){
      user = req.getSession().getProfileUser();
    }
    boolean filtered = false;
    Enumeration<String> e = req.getParameterNames();
    while(e.hasMoreElements()){
      String parName = e.nextElement();
      if(parName.startsWith("qf_")){
        filtered = true;
      } else if(m_state == NONE && parName.startsWith(LISTPARAM)){
        // A suffix that is not a number, as in "cList_x", gives -1 and the parameter is skipped.
        int type = toInt(parName.substring(LISTPARAM.length()));
        if(type >= 0 && setList(type, user, req.getVal(parName))){
          m_paramName = parName;
        }
      }
    }
    // A named list wins over cFolder, cCompoundLists and any qf_ filters.
    if(m_state != NONE){
      return;
    }
    String folder = req.getVal(FOLDERPARAM);
    // The user must be a valid name because it becomes a directory in the folder file's path.
    if(folder != null && folder.length() > 0 && isValidName(user, false)){
      m_state = FOLDER;
      m_listType = GenericUserList.STUDIES;
      m_owner = user;
      m_name = folder;
      m_paramName = FOLDERPARAM;
      // URL encoding keeps any folder name inside the folders directory
      m_fileName = IMEnv.getEnv("USERS_DATA") + "/" + user + "/folders/" +
        Helper.URLEncode(folder) + ".rec";
      return;
    }
    // setList has already set the owner, name and file from the value getVal returns. Only the
    // state and the parameter name change here.
    if(setList(GenericUserList.STUDIES, user, req.getVal(COMPOUNDPARAM))){
      // the settings come from the first list of the compound
      m_state = NEW_COMPOUND;
      m_paramName = LISTPARAM + GenericUserList.STUDIES;
      return;
    }
    // cListType wins over the index page. A value that is not a number counts as absent.
    m_listType = toInt(req.getVal("cListType"));
    if(m_listType < 0){
      if(cIndexPage == null) cIndexPage = req.getVal("cIndexPage");
      if(cIndexPage == null) cIndexPage = req.getRequestURI();
      m_listType = GenericUserList.getListType4Page(cIndexPage);
    }
    if(m_listType >= 0){
      m_paramName = LISTPARAM + m_listType;
    }
    // qf_ filters make the request custom even when no list type is known, and they win over the
    // default list.
    if(filtered){
      m_state = CUSTOM;
    } else if(m_listType >= 0 && isValidName(user, false)
              && new File(GenericUserList.getListFileName(m_listType, user, "")).exists()){
      // The default list applies only when its file exists. The value "user/" makes setList choose
      // SAVED_DEFAULT.
      setList(m_listType, user, user + "/");
    }
  }

  /**
   * Takes "owner/name" (or a name of the user's list) as the saved list of the given type.
   * Returns false, leaving the descriptor unchanged, when the value names no usable list.
   */
  private boolean setList(int listType, String user, String value){
    if(value == null || value.length() == 0) return false;
    String owner = user;
    String name = value;
    // "a/b/c" gives owner "a" and name "b/c", which isValidName then rejects.
    int slash = value.indexOf('/');
    if(slash >= 0){
      owner = value.substring(0, slash);
      name = value.substring(slash + 1);
    }
    // The owner may not be empty; the name may, since that is the default list.
    if(!isValidName(owner, false) || !isValidName(name, true)) return false;
    m_state = name.length() == 0 ? SAVED_DEFAULT : SAVED;
    m_listType = listType;
    m_owner = owner;
    m_name = name;
    m_fileName = GenericUserList.getListFileName(listType, owner, name);
    return true;
  }

  /**
   * True when the text can be used as a file name part (no path separators, not "." or "..").
   */
  private static boolean isValidName(String s, boolean emptyOK){
    if(s == null || (s.length() == 0 && !emptyOK)) return false;
    // No separators or NUL are allowed, so the name stays one path part. "..x" still passes.
    return s.indexOf('/') < 0 && s.indexOf('\\') < 0 && s.indexOf('\0') < 0
      && !".".equals(s) && !"..".equals(s);
  }

  private static int toInt(String s){
    try {
      // " 2 " gives 2. Negative numbers are returned as they are, and callers treat any value
      // below 0 as none.
      return s == null ? -1 : Integer.parseInt(s.trim());
    } catch(NumberFormatException nfe){
      return -1;
    }
  }

  /** A study folder is shown. */
  public boolean isStateFolder(){
    return m_state == FOLDER;
  }

  /** The settings come from a saved list file (also for the default list and a new compound). */
  public boolean isStateSaved(){
    return m_state == SAVED || m_state == SAVED_DEFAULT || m_state == NEW_COMPOUND;
  }

  /** The owner's default list (the list with the empty name) is shown. */
  public boolean isStateSavedDefault(){
    return m_state == SAVED_DEFAULT;
  }

  /** A compound list is being built from cCompoundLists. */
  public boolean isStateNewCompound(){
    return m_state == NEW_COMPOUND;
  }

  /** No list is named and the request carries its own filters. */
  public boolean isStateCustom(){
    return m_state == CUSTOM;
  }

  /** Name of the request parameter naming the list (cList_&lt;type&gt; or cFolder), or null. */
  public String getListParameterName(){
    return m_paramName;
  }

  /** The file holding the list's parameters, or null. */
  public String getFileName(){
    return m_fileName;
  }

  /** The list type, -1 when unknown. */
  public int getListType(){
    return m_listType;
  }

  public String getListOwner(){
    return m_owner;
  }

  public String getListName(){
    return m_name;
  }

  public String toString(){
    return "ListDescriptor[" + STATENAMES[m_state] + ", type=" + m_listType +
      ", list=" + m_owner + "/" + m_name + ", file=" + m_fileName + "]";
  }
}
