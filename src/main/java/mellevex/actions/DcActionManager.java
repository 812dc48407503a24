package mellevex.actions;

import mellevex.exception.IMException;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * This class is responsible of keeping and
 * identifying DICOM actions
 */
public class DcActionManager
{
   /**
    * Both indexes map to a class name and are filled once at class load. The license and dbOnly
    * checks apply only at that moment, and a later action with the same name or FID overwrites an
    * earlier one.
    */
   static Properties nameIndex=new Properties();
   static Properties colIDindex=new Properties();

   static
   {
      DcAction actionList[]=getActions();

      for(int i=0;i<actionList.length;i++)
      {
         String classname=actionList[i].getClass().getName();
         nameIndex.setProperty(actionList[i].getName(),classname);
         colIDindex.setProperty(actionList[i].getFID(),classname);
      }
   }

   /**
    * Returns the available actions
    */
   public static DcAction[] getActions()
   {
      // The list order is the order callers receive. DcDelete, DcForward and DcRetrieve are always
      // present.
      List v = new Vector();

      if(TabBean.hasLicense(128)) v.add(new DcNotify());
      v.add(new DcDelete());

      // If the self device config cannot be read, don't consider it as dbOnly=true
      boolean dbOnly=false;
      try
      {
         dbOnly=IMEnv.getDotcomConfig().getSelfDevice().isDbOnly();
      }
      catch(IMException e)
      {
         Helper.DEBUG("getActions()",e.toString());
      }

      // On a dbOnly device, print, compress and copy are left out.
      if(!dbOnly) v.add(new DcPrintRep());
      v.add(new DcForward());
      v.add(new DcRetrieve());
      if(!dbOnly)
      {
         v.add(new DcCompress());
         v.add(new DcCopy());
      }

      return (DcAction[])v.toArray(new DcAction[v.size()]);
   }

   /**
    * Locate an action for this name, null if unknown
    * null=>returns null
    */
   public static DcAction getActionForName(String name)
   {
      // A null key never reaches the lookup, because Properties rejects null keys.
      if(name==null) return null;

      try
      {
         String classname=nameIndex.getProperty(name);
         if(classname==null) return null;
         // Builds a new instance on every lookup, which needs a public no-argument constructor.
         // Any failure is reported as an unknown action.
         return (DcAction)Class.forName(classname).newInstance();
      }
      catch(Throwable e)
      {
         // thrown by Class()
         return null;
      }
   }

   /**
    * Locate an action for this colID, null if unknown
    * null=>returns null
    */
   public static DcAction getActionForColID(String colID)
   {
      if(colID==null) return null;

      try
      {
         String classname=colIDindex.getProperty(colID);
         if(classname==null) return null;
         return (DcAction)Class.forName(classname).newInstance();
      }
      catch(Throwable e)
      {
         // thrown by Class()
         return null;
      }
   }
}
