package mellevex.actions;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.util.RunCommandResult;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * This is an implementation for forward action: the objects of the study are sent to a DICOM
 * device of $TARGETTBL (DEVICE) by a C-STORE (dcmtk's storescu), from this server's AE title.
 */
public class DcForward extends DcAction
{
   public String getExtension()
   {
      return "fwd";
   }

   @Override
   public String getName()
   {
      return "Forward";
   }

   @Override
   public String getFID()
   {
      return "AFWD";
   }

   public String createParamInput(IMSession session)
   {
      String html="</TR><TR class=BgShadow><TD align=\"right\">Forward to:</TD><TD><SELECT name=cDevice>\n";
      try
      {
         PreparedStatement ps=IMEnv.getDB().prepareStatement("SELECT ID FROM "+IMEnv.getEnv("TARGETTBL")+" WHERE TYPE='D' ORDER BY ID");
         ResultSet rs=ps.executeQuery();
         while(rs.next())
         {
            String id=rs.getString(1);
            html+="<OPTION"+(id.equals(m_prop.getProperty("DEVICE"))?" SELECTED":"")+">"+Helper.htmlEncode(id)+"</OPTION>\n";
         }
         ps.close();
      }
      catch(SQLException e)
      {
         html+=Helper.throwable2String(e);
      }
      return html+"</SELECT></TD>\n";
   }

   public void processParamInput(Map<String, String []> param,IMSession session)
   {
      String values[]=param.get("cDevice");
      if(values!=null && values.length==1) m_prop.setProperty("DEVICE",values[0]);
   }

   public void runAction1(IMSession session,String uid) throws IOException
   {
      String device=m_prop.getProperty("DEVICE","");
      List<String> cmd=new ArrayList<String>();
      try
      {
         PreparedStatement ps=IMEnv.getDB().prepareStatement("SELECT HOST, PORT, AE FROM "+IMEnv.getEnv("TARGETTBL")+" WHERE ID=? AND TYPE='D'");
         ps.setString(1,device);
         ResultSet rs=ps.executeQuery();
         if(rs.next())
         {
            String self=IMEnv.getConfigProperty(IMEnv.getEnv("DICOM_VAR")+"/pb-scp.cfg","AE_TITLE",IMEnv.getEnv("DICOM_AE_TITLE"));
            cmd.addAll(Arrays.asList("storescu","-R","-aet",self,"-aec",rs.getString(3),rs.getString(1),rs.getString(2)));
         }
         ps.close();
         if(cmd.isEmpty())
         {
            session.out.print("unknown device "+Helper.htmlEncode(device));
            return;
         }
         ps=IMEnv.getDB().prepareStatement("SELECT FNAME FROM "+IMEnv.getEnv("OBJECTTBL")+" WHERE STYIUID=?");
         ps.setString(1,uid);
         rs=ps.executeQuery();
         while(rs.next()) cmd.add(RepositoryHandler.getLocation(RepositoryHandler.DATA,uid)+"/"+rs.getString(1));
         ps.close();
      }
      catch(SQLException e)
      {
         session.out.print("failed: "+Helper.htmlEncode(e.toString()));
         return;
      }
      int n=cmd.size()-8;
      if(n==0)
      {
         session.out.print("no objects");
         return;
      }
      RunCommandResult r=Helper.runCommandEx(cmd.toArray(new String[0]),null);
      session.out.print(r.getExitCode()==0?n+" objects sent to "+Helper.htmlEncode(device):"failed: "+Helper.htmlEncode(r.getError()));
   }
}
