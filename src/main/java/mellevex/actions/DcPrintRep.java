/*
 * Prints a plain-text report of a study on the printer set for the list (PRINTER, entered through
 * the cPrinter input). runAction1 builds the text from the study's STUDYTBL row and its REPORTTBL
 * interpretations. It writes the text to a file under $TMP and passes that file to the $LPR
 * command with a printer and title.
 */
package mellevex.actions;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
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
 * This is an implementation for print report action: the report of the study (its study data and
 * interpretations in the report table) is printed as text on a printer (PRINTER) by the print
 * command $LPR (lpr: "-P &lt;printer&gt; -T &lt;title&gt; &lt;file&gt;").
 */
public class DcPrintRep extends DcAction
{
   public String getExtension()
   {
      return "prt";
   }

   @Override
   public String getName()
   {
      return "PrintRep";
   }

   @Override
   public String getFID()
   {
      return "APRT";
   }

   public String createParamInput(IMSession session)
   {
      return createTextInput("Printer","cPrinter","PRINTER");
   }

   public void processParamInput(Map<String, String []> param,IMSession session)
   {
      processTextInput(param,"cPrinter","PRINTER");
   }

   public void runAction1(IMSession session,String uid) throws IOException
   {
      String printer=m_prop.getProperty("PRINTER","");
      if(printer.length()==0)
      {
         session.out.print("no printer");
         return;
      }
      StringBuffer text=new StringBuffer();
      try
      {
         PreparedStatement ps=IMEnv.getDB().prepareStatement("SELECT PNAME, PID, THEDATE, MODALITY, STYDESCR FROM "+
            IMEnv.getEnv("STUDYTBL")+" WHERE STYIUID=?");
         ps.setString(1,uid);
         ResultSet rs=ps.executeQuery();
         // The header is written only when the study has a STUDYTBL row, so an empty text later
         // tells an unknown study apart from one without interpretations.
         if(rs.next()) text.append("Patient: "+rs.getString(1)+" ("+rs.getString(2)+")\nStudy: "+rs.getString(3)+" "+
            rs.getString(4)+" "+rs.getString(5)+"\n"+uid+"\n\n");
         ps.close();
         // Rows of type RESULTS are left out; the rest are listed by RESIUID and then by INTID.
         ps=IMEnv.getDB().prepareStatement("SELECT INTID, ITYPE, ISTATUS, IAUTHOR, INORMALST, RBIRADS FROM "+
            IMEnv.getEnv("REPORTTBL")+" WHERE STYIUID=? AND ITYPE<>'RESULTS' ORDER BY RESIUID, INTID");
         ps.setString(1,uid);
         rs=ps.executeQuery();
         int n=0;
         for(;rs.next();n++) text.append("Interpretation "+rs.getString(1)+" ("+rs.getString(2)+"): "+rs.getString(3)+
            ", author "+rs.getString(4)+", normality "+rs.getString(5)+", BI-RADS "+rs.getString(6)+"\n");
         ps.close();
         // Nothing is printed without interpretations, but a study missing from STUDYTBL that has
         // interpretations is still printed, without its header.
         if(n==0)
         {
            session.out.print(text.length()==0?"unknown study":"no report");
            return;
         }
      }
      catch(SQLException e)
      {
         session.out.print("failed: "+Helper.htmlEncode(e.toString()));
         return;
      }
      String file=IMEnv.getEnv("TMP")+"/printrep."+Helper.getCounter()+".txt";
      Helper.writeTextFile(file,text.toString());
      List<String> cmd=new ArrayList<String>(Arrays.asList(IMEnv.getEnv("LPR").trim().split("\\s+")));
      cmd.addAll(Arrays.asList("-P",printer,"-T","Report "+uid,file));
      RunCommandResult r=Helper.runCommandEx(cmd.toArray(new String[0]),null);
      Helper.writeTextFile(file,null);
      session.out.print(r.getExitCode()==0?"printed on "+Helper.htmlEncode(printer):"failed: "+Helper.htmlEncode(r.getError()));
   }
}
