package mellevex.actions;

import mellevex.lists.ListDescriptor;
import mellevex.util.Helper;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The user lists of the "lists" page and the actions on them.
 */
public class UserList {

  /**
   * Names of the request parameters that select a user list; any of them makes
   * IMRequest expand the list.
   */
  public static final Set<String> USERLISTFIELDS = Collections.unmodifiableSet(
    new HashSet<String>(Arrays.asList(
      ListDescriptor.LISTPARAM + "0", // the worklist
      ListDescriptor.FOLDERPARAM,
      ListDescriptor.COMPOUNDPARAM,
      ListDescriptor.CONTAINERPARAM)));

  /** the actions offered (see setListUserRights) */
  private DcAction[] m_actions = new DcAction[0];
  private String m_user;
  private String m_list;

  /**
   * Sets the rights of the user who is shown the lists: an administrator (right A) is offered
   * the actions of DcActionManager, another user none.
   */
  public void setListUserRights(String rights){
    // Right 'A' may appear anywhere in the string. Null rights offer no actions.
    m_actions = rights != null && rights.indexOf('A') >= 0 ? getAllActions() : new DcAction[0];
  }

  /** Sets the owner of the list whose action states getActionsStates gives. */
  public void setUser(String user){
    m_user = user;
  }

  public void setList(String list){
    m_list = list;
  }

  /**
   * The states of the actions on the list, each as " yes" (the action is set on it: its
   * settings file exists) or " no".
   */
  public String getActionsStates(){
    StringBuffer sb = new StringBuffer();
    // States follow the order of m_actions, as the name and FID arrays do.
    for(int i = 0; i < m_actions.length; i++){
      // The shared action's owner and list are set here only to build its file name; m_group is
      // left as it was.
      m_actions[i].m_user = m_user;
      m_actions[i].m_list = m_list;
      sb.append(new File(m_actions[i].getFileName()).exists() ? " yes" : " no");
    }
    return sb.toString();
  }

  public String[] getActionsNameArray(){
    String[] names = new String[m_actions.length];
    for(int i = 0; i < names.length; i++) names[i] = m_actions[i].getName();
    return names;
  }

  public String[] getActionsFIDarray(){
    String[] fids = new String[m_actions.length];
    for(int i = 0; i < fids.length; i++) fids[i] = m_actions[i].getFID();
    return fids;
  }

  /**
   * The actions of DcActionManager. It is looked up by name: the lists work without the
   * actions (none are offered then).
   */
  static DcAction[] getAllActions(){
    try {
      // A static, no-argument call by reflection. A missing class or method, or a linkage failure,
      // gives an empty array.
      return (DcAction[])Class.forName("mellevex.actions.DcActionManager").getMethod("getActions").invoke(null);
    } catch(ReflectiveOperationException | LinkageError e){
      Helper.DEBUG("UserList.getAllActions", e.toString());
      return new DcAction[0];
    }
  }
}
