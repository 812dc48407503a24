/*
 * Sends all objects of a study to the DICOM device chosen in the list's settings in one storescu
 * call. DEVICE is picked from the TYPE 'D' rows of TARGETTBL. runAction1 looks up the device's
 * host, port and AE title and builds the command with the device's flags, or the system's. It then
 * adds each object's path from OBJECTTBL and lets the last recognised transfer syntax pick a
 * proposing option before running it.
 */
package mellevex.actions;

import mellevex.dicom.DicomParser;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.DeviceConfig;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.util.RunCommandResult;
import mellevex.util.SystemConfig;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This is an implementation for forward action: the objects of the study are sent to a DICOM
 * device of $TARGETTBL (DEVICE) by a C-STORE (dcmtk's storescu), from this server's AE title.
 * storescu proposes the files' own transfer syntax and gets the device's Storescu flags.
 */
public class DcForward extends DcAction
{
   /** storescu's option that proposes a transfer syntax (and the uncompressed ones), by its UID */
   static Properties m_propose=new Properties();

   static
   {
      // Pairs of UID suffix and storescu option, where each even entry is appended to
      // 1.2.840.10008.1.2.; for example, "4.50" becomes the key 1.2.840.10008.1.2.4.50 with the
      // value -xy.
      String ts[]={"4.50","-xy","4.51","-xx","4.70","-xs","4.80","-xt","4.81","-xu","4.90","-xv","4.91","-xw","5","-xr","1.99","-xd","4.100","-xm",
                   "4.101","-xh","4.102","-xn","4.103","-xl","4.104","-x2","4.105","-x3","4.106","-xo","4.107","-x4","4.108","-x5"};
      for(int i=0;i<ts.length;i+=2) m_propose.setProperty("1.2.840.10008.1.2."+ts[i],ts[i+1]);
   }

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
         // An SQL error ends the options early and its text lands inside the SELECT element, which
         // is still closed after it.
         html+=Helper.throwable2String(e);
      }
      return html+"</SELECT></TD>\n";
   }

   public void processParamInput(Map<String, String []> param,IMSession session)
   {
      String values[]=param.get("cDevice");
      // Unlike processTextInput, the device ID is kept as posted, without trimming; zero or
      // several values leave DEVICE unchanged.
      if(values!=null && values.length==1) m_prop.setProperty("DEVICE",values[0]);
   }

   public void runAction1(IMSession session,String uid) throws IOException
   {
      String device=m_prop.getProperty("DEVICE","");
      List<String> cmd=new ArrayList<String>();
      String propose=null;
      int n=0;
      try
      {
         PreparedStatement ps=IMEnv.getDB().prepareStatement("SELECT HOST, PORT, AE FROM "+IMEnv.getEnv("TARGETTBL")+" WHERE ID=? AND TYPE='D'");
         ps.setString(1,device);
         ResultSet rs=ps.executeQuery();
         if(rs.next())
         {
            String self=IMEnv.getConfigProperty(IMEnv.getEnv("DICOM_VAR")+"/pb-scp.cfg","AE_TITLE",IMEnv.getEnv("DICOM_AE_TITLE"));
            // The device's AE title goes to -aec and this server's AE title, from AE_TITLE in
            // pb-scp.cfg, goes to -aet; the command then ends with host and then port.
            cmd.addAll(Arrays.asList("storescu","-R","-aet",self,"-aec",rs.getString(3),rs.getString(1),rs.getString(2)));
            String flags=new DeviceConfig(device,true).getStorescuFlags();
            StringTokenizer tok=new StringTokenizer(flags==null?new SystemConfig().getStorescuFlags():flags);
            // Flag tokens are inserted at index 1, 2 and so on, keeping their order between
            // "storescu" and "-R".
            for(int i=1;tok.hasMoreTokens();i++) cmd.add(i,tok.nextToken());
         }
         ps.close();
         // An empty command means no TYPE 'D' row matched DEVICE, which includes an empty DEVICE.
         if(cmd.isEmpty())
         {
            session.out.print("unknown device "+Helper.htmlEncode(device));
            return;
         }
         ps=IMEnv.getDB().prepareStatement("SELECT FNAME FROM "+IMEnv.getEnv("OBJECTTBL")+" WHERE STYIUID=?");
         ps.setString(1,uid);
         rs=ps.executeQuery();
         while(rs.next())
         {
            DicomParser p=new DicomParser(RepositoryHandler.getLocation(RepositoryHandler.DATA,uid)+"/"+rs.getString(1));
            try
            {
               p.parse();
            }
            catch(Exception e)
            {
               // storescu tells what it cannot read
            }
            // A parse failure is ignored and the path still goes to storescu. A syntax not in the
            // table keeps the previous choice, so the last recognised file wins: with files ending
            // 4.50, unknown and 4.70, propose ends as -xs.
            propose=m_propose.getProperty(String.valueOf(p.getTransferSyntax()),propose);
            cmd.add(p.getPath());
            n++;
         }
         ps.close();
      }
      catch(SQLException e)
      {
         session.out.print("failed: "+Helper.htmlEncode(e.toString()));
         return;
      }
      if(n==0)
      {
         session.out.print("no objects");
         return;
      }
      // Inserted at index 1, the option comes right after "storescu", before the flags; when no
      // syntax was recognised, none is added.
      if(propose!=null) cmd.add(1,propose);
      Helper.DEBUG("DcForward",String.join(" ",cmd));
      RunCommandResult r=Helper.runCommandEx(cmd.toArray(new String[0]),null);
      session.out.print(r.getExitCode()==0?n+" objects sent to "+Helper.htmlEncode(device):"failed: "+Helper.htmlEncode(r.getError()));
   }
}
