/*
 * Sends e-mail notices about new studies on a user's or a group's list. runActions checks the
 * license, works out the access rights and address, and looks up each study UID to build a
 * plain-text list. It renders an HTML body through the "notify" system layout, with session.regID
 * switched for the lookup, and mails both parts as one multipart/alternative message through
 * sendMail. For a group (user beginning with "#") it goes over the members, skipping some and
 * handing others their own DcNotify. createParamInput and processParamInput make up the form for
 * the EMAIL property, which getAddress prefers over the database.
 */
package mellevex.actions;

import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutRoot;
import mellevex.layout.cache.LayoutCache;
import mellevex.layout.datasource.NotifyDataSource;
import mellevex.types.IMType;
import mellevex.types.flag.IMTypeur;
import mellevex.util.Helper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * This is an implementation for notify action
 */
public class DcNotify extends DcAction
{
   /**
    * Sends a multipart (text and html) mail message through sendmail
    * @return exit code of the mail process
    */
   public static int sendMail(IMSession session,String to,String subject,String text,String html,String name) throws IOException,InterruptedException
   {
      // The counter makes each message's boundary and content IDs distinct; e.g. server "host" and
      // counter "42" give number "zzz42", boundary "host.zzz42" and part ID <zzz42_0@host>.
      String counter=Helper.getCounter();
      String number="zzz"+counter;
      String id=session.http_server+"."+number;
      //assume MIME extended
      String message="To: "+headerValue(to)+'\n'+
              "From: \""+IMEnv.getEnv("SHORT_PRODUCT_NAME")+" Notification Server\" "+IMEnv.getEnv("SUPPORT_EMAIL")+'\n'+
              "Subject: "+headerValue(subject)+'\n'+
              "Mime-Version: 1.0\n"+
              "Content-ID: <"+number+"_2@"+session.http_server+">\n"+
              "Content-type: multipart/alternative;\n"+
              "      boundary="+id+'\n'+
              "--"+id+'\n'+
              "Content-ID: <"+number+"_0@"+session.http_server+">\n"+
              "Content-type: text/plain\n"+
              "Content-Description: text\n"+
              "Content-Transfer-Encoding: 8bit\n"+
              '\n'+
              text+'\n'+
              "--"+id+'\n'+
              "Content-ID: <"+number+"_1@"+session.http_server+">\n"+
              "Content-type: text/html\n"+
              "Content-Description: html\n"+
              "Content-Transfer-Encoding: 8bit\n"+
              '\n'+
              html+'\n'+
              "--"+id+'\n';

      //save the file for debugging
      Helper.writeTextFile(IMEnv.getEnv("TMP")+"/"+name+".mail",message);

      //now use plain sendmail; "--" ends its options, so an address is never taken for one
      String sendmail[]=new String[]{"/usr/sbin/sendmail","--",to};
      // Passing an array runs sendmail without a shell, and a null environment lets it inherit the
      // current one; the message goes to its standard input.
      Process proc=Runtime.getRuntime().exec(sendmail,null);
      OutputStream debug=proc.getOutputStream();
      debug.write(message.getBytes());
      // Closing the input tells sendmail the message has ended; waitFor would otherwise wait on a
      // process still reading.
      debug.close();
      int code=proc.waitFor();
      proc.destroy();
      return code;
   }

   /**
    * CR and LF become spaces so a value stays on its one header line and cannot add headers; null
    * is returned unchanged.
    */
   private static String headerValue(String value)
   {
      if(value==null) return null;
      return value.replace('\r',' ').replace('\n',' ');
   }

   /**
    * Null becomes an empty string; e.g. "a<b" becomes "a&lt;b". The single quote is escaped
    * because the address is written into a value attribute quoted with single quotes.
    */
   private static String escapeHtml(String value)
   {
      if(value==null) return "";
      StringBuilder sb=new StringBuilder(value.length());
      for(int i=0;i<value.length();i++)
      {
         char c=value.charAt(i);
         switch(c)
         {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
         }
      }
      return sb.toString();
   }
   //conf param
   public String createParamInput(IMSession session)
   {
      String html="";
      // For a group, no input field is shown; instead the members whose EMAIL is null or lacks "@"
      // are listed, and an SQL error is written into the HTML.
      if(m_user.startsWith("#"))
      {
         html+="</TR><TR class=BgShadow><TD ALIGN=\"RIGHT\" VALIGN=\"TOP\">Users with no valid e-mail:</TD><TD>\n";
         try
         {
            String cmd="SELECT ID, EMAIL FROM "+IMEnv.getEnv("ACCESSTBL")+" WHERE AGROUP=?";
            PreparedStatement pstmt=IMEnv.getDB().prepareStatement(cmd);
            pstmt.setString(1,m_user.substring(1));
            ResultSet rs=pstmt.executeQuery();
            while(rs.next())
            {
               String email=rs.getString("EMAIL");
               if(email==null)
               {
                  html+="&nbsp;"+escapeHtml(rs.getString("ID"))+"<BR>\n";
                  continue;
               }
               if(email.indexOf("@")==-1) html+="&nbsp;"+escapeHtml(rs.getString("ID"))+"<BR>\n";
            }
            pstmt.close();
         }
         catch(SQLException e)
         {
            html+=Helper.throwable2String(e);
         }
         html+="</TD>\n";
         return html;
      }
      html="</TR><TR class=BgShadow><TD align=\"right\">E-mail:</TD><TD><INPUT type=text name=cEmail "+"size=36 value='"+escapeHtml(getAddress())+"'></TD>\n";
      return html;
   }

   public void processParamInput(Map<String, String []> param,IMSession session)
   {
      String values[] = param.get("cEmail");
      // Only a single non-empty value is stored; otherwise EMAIL keeps its earlier value.
      if(values !=null && values.length==1 && values[0]!=null && !"".equals(values[0]))
         m_prop.setProperty("EMAIL",values[0]);
   }

   public String getExtension()
   {
      return "ntfy";
   }

   @Override
   public String getName()
   {
      return "Notify";
   }

   /**
    * A stored EMAIL wins; otherwise the address is built from the user's row as "\"Real Name\"
    * <email>", with the name formatted as a PN value. A missing row or any error gives "".
    */
   private String getAddress()
   {
      if(m_prop.getProperty("EMAIL")!=null) return m_prop.getProperty("EMAIL");
      try
      {
         PreparedStatement pstmt=IMEnv.getDB().prepareStatement("select ID,USERNAME,EMAIL,RIGHTS from "+ IMEnv.getEnv("ACCESSTBL")+" where ID=?");
         pstmt.setString(1,m_user);
         ResultSet rs=pstmt.executeQuery();
         if(!rs.next())   { pstmt.close(); return ""; }
         String email=rs.getString("EMAIL");
         String username=rs.getString("USERNAME");
         pstmt.close();
         String realname= IMType.getTypeFor("PN").displayText(username);
         return "\""+ realname +"\" <"+email+">";
      }
      catch(Throwable e)
      {
         return "";
      }
   }

   public void runActions(IMSession session,String studies) throws IOException
   {
      if(!TabBean.hasLicense(128))
      {
         session.out.println("No license for notify action....<BR>");
         return;
      }
      try
      {
         session.out.println("Running notify....<BR>");
         boolean groupAction=m_user.startsWith("#");
         boolean foundActive=false;
         String group="";//set it only in case of a group action
         // The group is the user ID without its first character.
         if(groupAction || m_isGroupAction) group=m_user.substring(1);

         // Full rights serve "@system" and group actions; any other user's rights are read from
         // the access table, and an unknown user ends the action with no mail.
         String rights=IMTypeur.fullRight();

         //use access rights if its not the system notifier
         if(!"@system".equals(m_user) && !groupAction)
         {
            PreparedStatement rightsStmt=IMEnv.getDB().prepareStatement("select RIGHTS from "+IMEnv.getEnv("ACCESSTBL")+" where ID=?");
            rightsStmt.setString(1,m_user);
            ResultSet rs=rightsStmt.executeQuery();
            if(!rs.next())   { rightsStmt.close(); return; }
            rights=rs.getString("RIGHTS");
            rightsStmt.close();
         }
         String email=getAddress();

         StringBuffer list=new StringBuffer("");

         String owner=m_user+"'s "+m_list;   //assume uid is the login
         String filter=m_user+"/"+m_list;
         if(groupAction) owner="the "+group+" group's "+m_list;
         String subject="Notification";

         list.append("There are new studies on "+owner+" list.\n");

         List actives=new ArrayList();
         // Studies are UIDs separated by whitespace. foundActive turns true as soon as any token
         // exists, even if no Dcstudy row matches; only matched UIDs go into actives and the text
         // list.
         StringTokenizer tok=new StringTokenizer(studies);
         while(tok.hasMoreTokens())
         {
            foundActive=true;
            String uid=tok.nextToken();
            PreparedStatement studyStmt=IMEnv.getDB().prepareStatement("select PNAME,STYIUID,MODALITY,MAINST from Dcstudy WHERE STYIUID = ?");
            studyStmt.setString(1,uid);
            ResultSet rs=studyStmt.executeQuery();
            if(rs.next())
            {
               actives.add(uid);
               String pname= rs.getString("PNAME");
               String modality=rs.getString("MODALITY");
               list.append("  "+IMType.getTypeFor("PN").displayText(pname)+" ["+modality+"]\n");
            }
            rs.close();
            studyStmt.close();
         }

         StringBuffer copyRight=new StringBuffer(45);
         copyRight.append("* "+IMEnv.getEnv("PRODUCT_NAME")+" (c) server.");
         while(copyRight.length()<43) copyRight.append(" ");
         copyRight.append("*\n");

         String message=""+
                 "********************************************\n"+
                 "* This is an automated message from your   *\n"+
                 copyRight+
                 "* Do not reply to the message.             *\n"+
                 "*                                          *\n"+
                 "* Click on one of the hyperlinks below to  *\n"+
                 "* review the study information.            *\n"+
                 "********************************************\n"+
                 "\n\n"+
                 list+"\n";

         // Each member gets an HTML body rendered with that member's own rights, and the method
         // returns after the loop.
         if(groupAction && !m_isGroupAction)
         {
            String cmd="SELECT ID, EMAIL, RIGHTS FROM "+IMEnv.getEnv("ACCESSTBL")+" WHERE AGROUP=?";
            PreparedStatement pstmt= IMEnv.getDB().prepareStatement(cmd);
            pstmt.setString(1,group);
            ResultSet rs=pstmt.executeQuery();
            while(rs.next())
            {
               String user=rs.getString("ID");
               String oldID=session.regID;
               // The layout is looked up under the member's ID; finally restores the session's ID
               // even if the lookup throws.
               session.regID=user;

               //we got rights for further filtering
               LayoutRoot scrap;
               try
               {
                  scrap=LayoutCache.getSystemLayout(session,"notify");
               }
               finally
               {
                  session.regID=oldID; //bring it back
               }

               String html=scrap.getHtml("","viewonly",new NotifyDataSource(session,filter,owner,actives,rs.getString("RIGHTS")));

               String htmlMessage="<HTML><HEAD><TITLE>"+IMEnv.getEnv("SHORT_PRODUCT_NAME")+" Notification</TITLE></HEAD>\n"+"<BODY>\n"+html+"</BODY></HTML>\n";

               // A member with a filter file for this list gets no mail from the group.
               if(new File(IMEnv.getEnv("USERS_DATA")+"/"+user+"/filters/"+m_list+".rec").exists()) continue;

               String post=rs.getString("EMAIL");
               // A member with its own access file is handed a new DcNotify set to that member,
               // list and group, whose checkAction applies the member's rules; no mail is sent
               // from this loop.
               if(new File(IMEnv.getEnv("USERS_DATA")+"/"+user+"/filters/.access.rec").exists())
               {
                  session.out.println("User "+user+" has his own .access list<BR>");
                  //have his own access rec, do the rules check
                  DcNotify action=new DcNotify();
                  action.setGroupList(user,m_list,group);
                  action.checkAction(session);
                  continue;
               }

               // With an empty study string no member is mailed.
               if(!foundActive) continue;

               if(post==null || post.indexOf("@")==-1)
               {
                  session.out.println("User "+user+" has no email configured. No mail was sent.<BR>\n");
                  continue;
               }

               // The debug copy of the mail is named after the member.
               int code=sendMail(session,post,subject,message,htmlMessage,user);
               session.out.println("Mail sent to "+post+" error code="+code+"<BR>\n");
            }
            pstmt.close();
            return;
         }

         // Single-user path: one mail to the address from getAddress, and only when the study
         // string had any token.
         if(foundActive)
         {
            String oldID=session.regID;
            session.regID=m_user;

            //we got rights for further filtering
            LayoutRoot scrap;
            try
            {
               scrap=LayoutCache.getSystemLayout(session,"notify");
            }
            finally
            {
               session.regID=oldID; //bring it back
            }
            String html=scrap.getHtml("","viewonly",new NotifyDataSource(session,filter,owner,actives,rights));

            String htmlMessage="<HTML><HEAD><TITLE>"+IMEnv.getEnv("SHORT_PRODUCT_NAME")+" Notification</TITLE></HEAD>\n"+"<BODY>\n"+html+"</BODY></HTML>\n";

            int code=sendMail(session,email,subject,message,htmlMessage,m_user);
            session.out.println("Mail sent to "+email+" error code="+code+"<BR>\n");
         }
         return;
      }
      catch(Throwable e)
      {
         // Any failure is printed to the session output instead of thrown.
         session.out.println("Error occured:<BR>\n"+ Helper.throwable2String(e));
      }
   }

   @Override
   public String getFID()
   {
      return "NOTF";
   }

}
