package mellevex.actions;

import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.WorklistResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.lists.GenericUserList;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * An action on studies (see DcActionManager): run on studies chosen by hand, or on the new
 * studies of a saved worklist list it is set on. Its settings on a list are kept in the file
 * "&lt;list&gt;.&lt;extension&gt;" among the lists of m_user.
 */
public abstract class DcAction
{
   /** the owner of the list ("#group" for a group's list), or the member (setGroupList) */
   protected String m_user;
   /** the name of the list */
   protected String m_list;
   /** the group whose list is run for its member m_user, else null */
   protected String m_group;
   /** true when a group's list is run for one member (setGroupList) */
   protected boolean m_isGroupAction=false;
   /** the action's settings on the list */
   protected IMProperties m_prop=new IMProperties();

   public abstract String getName();

   /** The field id of the action's column in the lists table. */
   public abstract String getFID();

   /** The extension of the action's settings file. */
   public abstract String getExtension();

   /** The HTML of the action's parameter inputs (rows of the form table); none here. */
   public String createParamInput(IMSession session)
   {
      return "";
   }

   /** Takes the action's parameters from the posted form into m_prop; none here. */
   public void processParamInput(Map<String, String []> param,IMSession session)
   {
   }

   /** The row of a text input (name) for the setting key, after its label. */
   protected String createTextInput(String label,String name,String key)
   {
      // Only the stored value is HTML-encoded; label and name go into the HTML as given.
      return "</TR><TR class=BgShadow><TD align=\"right\">"+label+":</TD><TD><INPUT type=text name="+name+" size=36 value=\""+
         Helper.htmlEncode(m_prop.getProperty(key,""))+"\"></TD>\n";
   }

   /** Takes the posted text input (name), trimmed, into the setting key. */
   protected void processTextInput(Map<String, String []> param,String name,String key)
   {
      String values[]=param.get(name);
      // A missing or repeated parameter leaves the setting unchanged.
      if(values!=null && values.length==1) m_prop.setProperty(key,values[0].trim());
   }

   /** Runs the action on each of the studies (UIDs separated by white space). */
   public void runActions(IMSession session,String studies) throws IOException
   {
      // A null or blank list of studies prints a single "No study" line.
      StringTokenizer tok=new StringTokenizer(studies==null?"":studies);
      if(!tok.hasMoreTokens()) session.out.println("No study to run "+getName()+" on.<BR>");
      while(tok.hasMoreTokens())
      {
         String uid=tok.nextToken();
         session.out.print(getName()+" "+Helper.htmlEncode(uid)+": ");
         runAction1(session,uid);
         session.out.println("<BR>");
      }
   }

   /** Runs the action on one study and prints its result; this one does nothing. */
   public void runAction1(IMSession session,String uid) throws IOException
   {
      session.out.print("nothing to do");
   }

   /**
    * Makes the action run the list of a group for one member, whose own restrictions (.access)
    * apply.
    */
   public void setGroupList(String user,String list,String group)
   {
      m_user=user;
      m_list=list;
      m_group=group;
      m_isGroupAction=true;
   }

   /** Sets the list (of user; "#group" for a group's list) that the action works for. */
   public void setList(String user,String list)
   {
      m_user=user;
      m_list=list;
   }

   /** The action's settings file. */
   String getFileName()
   {
      // For a group action m_user is the member, so each member keeps its own settings file.
      return GenericUserList.getListFolderName(0,m_user)+"/"+m_list+"."+getExtension();
   }

   /**
    * Runs the action on the studies of its list that it has not seen yet, as far as m_user may
    * see them, and records the list's studies in its settings (STUDIES). The first check only
    * records them.
    */
   public void checkAction(IMSession session) throws IOException
   {
      m_prop.recRead(getFileName());
      String seen=m_prop.getProperty("STUDIES");
      // STUDIES is split on single spaces. A missing or empty value gives a set holding only "".
      Set<String> done=new HashSet<String>(Arrays.asList((seen==null?"":seen).split(" ")));
      WorklistTableParams params=new WorklistTableParams(m_user);
      params.getFilters().putAll(IMType.getSingleFilterProperties(
         GenericUserList.getListFileName(0,m_group==null?m_user:"#"+m_group,m_list)));
      WorklistResult wr=new WorklistResult(IMBaseFieldManager.DEFAULTFIELDMANAGER,params,true);
      StringBuffer all=new StringBuffer(),fresh=new StringBuffer();
      while(wr.next())
      {
         String uid=wr.getValue("SYUI");
         all.append(' ').append(uid);
         if(!done.contains(uid)) fresh.append(' ').append(uid);
      }
      // STUDIES is replaced by the current list, so a study that leaves the list and comes back
      // counts as new again.
      m_prop.setProperty("STUDIES",all.toString().trim());
      m_prop.recWrite(getFileName());
      // A null seen means no earlier check, so the studies are only recorded.
      if(seen!=null && fresh.length()>0) runActions(session,fresh.toString());
   }
}
