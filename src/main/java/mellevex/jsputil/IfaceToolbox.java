/*
 * Provides helpers for a plain-text interface. It creates temp files and turns request parameters
 * into Properties. It also decides whether a request may go on, using session registration or
 * rights tied to the client IP, and writes "#USERID"/"#RESULT" text responses. isRegOK calls
 * getRightsForIP and grantedRights, then sets the session's regID, regRights and regGroup, which
 * the print methods later echo.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMFieldManager;
import mellevex.types.IMType;
import mellevex.types.flag.IMTypeur;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class IfaceToolbox {

  /**
   * The file is created in the directory named by the TMP environment value, with a name built
   * from prefix, a generated part and ".txt". A null content leaves it empty. The returned path
   * lets callers reopen it.
   */
  public static String createTmpFile(String content, String prefix) throws IOException {
    File tmpf = File.createTempFile(prefix, ".txt", new File(IMEnv.getEnv("TMP")));
    if (content != null) {
      FileWriter tmpfwr = new FileWriter(tmpf);
      tmpfwr.write(content);
      tmpfwr.close();
    }
    return tmpf.getPath();
  }

  /**
   * Convert fields from Request to Properties. Use imfields where available,
   * if unknown - use IMType.getTypeFor("")
   *
   * @param request
   * @param imfieldsp
   * @param fields
   * @return properties
   */
  public static Properties processParameters(HttpServletRequest request, IMFieldManager imfieldsp, String[] fields) {
    Properties result = new Properties();
    for (int i = 0; i < fields.length; i++) {
      try {
        // The field manager's conversion is tried first, and the generic type from
        // IMType.getTypeFor("") only when it yields null. If both give null the field is left out,
        // and a Throwable for one field skips just that field.
        String value = imfieldsp.convertInputField(request, fields[i]);
        if (value == null) {
          value = IMType.getTypeFor("").convertInputField(request, fields[i]);
        }
        if (value != null) {
          result.setProperty(fields[i], value);
        }
      } catch (Throwable e) {
      }
    }
    return result;
  }
  
  /**
   * Rules come from access.cfg in IFACE_VAR when that file exists, otherwise from import.cfg. Each
   * key is an IP mask and its value a rights string. If the read fails, null is returned.
   */
  public static String getRightsForIP( String ip )
  {
    IMProperties ips = new IMProperties();
    try{
      if ( (new File(IMEnv.getEnv("IFACE_VAR") + "/access.cfg")).exists() )
        ips.recRead(IMEnv.getEnv("IFACE_VAR") + "/access.cfg");
      else
        ips.recRead(IMEnv.getEnv("IFACE_VAR") + "/import.cfg");
      }catch(Throwable e){return null;}

      try
      {
        IPMask request = new IPMask(ip);
        Enumeration keys = ips.propertyNames();
        // The first mask containing the address wins. Keys come in Properties (hash table) order,
        // not file order, so overlapping masks are not matched in the order they are written. Any
        // parse error ends the scan with null.
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            IPMask mask = new IPMask(key);
            if (mask.contains(request)) {
              return ips.getProperty(key);
            }
        }
      } catch(Throwable bad){}
  return null;
  }
  /**
   * Check whether the session is registered. If it is not, access may still
   * be granted by the rights configured for the client IP address; the user
   * id is then taken from the cUserID parameter, whose rights apply as far as
   * the address grants them.
   * @return True if the user is registered or allowed by IP, otherwise false.
   */
  public static boolean isRegOK( IMSession imsess ) throws IMException {
    imsess.bRegNotNeeded = true;
    imsess.setNonCacheable();
    boolean regOK = false;
    // Any failure in regOK leaves regOK false, so the IP rights alone decide access.
    try {
    regOK = imsess.regOK();
  } catch ( Throwable e ) {
    }
    
    String clientip = imsess.request.getRemoteAddr();
    String aRight = getRightsForIP(clientip);
    
    try {
      // This fallback is used only when no IP rule matched: a non-null result from checkIPAddress
      // grants IMTypeur.fullRight(). Errors are only logged.
      if(aRight == null)
        if ( null!=DotcomToolbox.checkIPAddress( imsess.request.getRemoteAddr(),
                                                 null ) )
        aRight = IMTypeur.fullRight();
      } catch ( Throwable e ) {
        Helper.DEBUG("IfaceToolbox","isRegOK:"+Helper.throwable2String(e));
      }
    
    if(!regOK || imsess.regID == null) {
      if(aRight == null) {
        return false;
      } else {
        String user = imsess.request.getParameter("cUserID");
        imsess.regID = user == null ? "remote:" + clientip : user;
        imsess.regRights = aRight;
        if ( user != null ) {
          // A static user keeps the IP rights that are also in fullRight. Otherwise RIGHTS and
          // AGROUP are read from ACCESSTBL. With no matching row or an SQLException, the rights
          // stay the IP rights.
          if ( IMSession.isStatic(user) )
            imsess.regRights = grantedRights(aRight, IMTypeur.fullRight());
          else
          try {
            java.sql.PreparedStatement ps = IMEnv.getDB().prepareStatement(
              "SELECT RIGHTS,AGROUP FROM " + IMEnv.getEnv("ACCESSTBL") +
              " WHERE ID=?");
            ps.setString(1, user);
            java.sql.ResultSet rs = ps.executeQuery();
            if ( rs.next() ) {
              imsess.regRights = grantedRights(aRight, rs.getString("RIGHTS"));
              imsess.regGroup = rs.getString("AGROUP");
            }
          } catch ( SQLException e ) {
          }
        }
        imsess.createIMRequest(false);
      }
    } else if(aRight != null) {
      // For a registered session, matching IP rights replace its own rights.
      imsess.regRights=aRight;
    }
    return true;
  }

  /**
   * The rights of userRights that ipRights holds too.
   */
  static String grantedRights(String ipRights, String userRights) {
    // Keeps userRights order and duplicates, dropping letters missing from ipRights. For example,
    // ip "ABS" and user "SAX" give "SA". A null userRights gives "".
    StringBuffer sb = new StringBuffer();
    for (int i = 0; userRights != null && i < userRights.length(); i++) {
      if (ipRights.indexOf(userRights.charAt(i)) >= 0) sb.append(userRights.charAt(i));
    }
    return sb.toString();
  }

  public static void loginAndRedirect(IMSession imsess, String forwardUrl) throws IOException {
    // Without cUser there is only a redirect. login returns null on success or an error text, and
    // an SQLException's message is used as that text.
    String user = imsess.request.getParameter("cUser");
    if (user == null) {
      imsess.response.sendRedirect(forwardUrl);
    } else {
      String passwd = imsess.request.getParameter("cPasswd");
      String error;
      try {
        error = imsess.login(user, passwd);
      } catch (SQLException e) {
        error = e.getMessage();
      }
      if (error == null) imsess.response.sendRedirect(forwardUrl);
      else printError(imsess, error);
    }
  }
  
  public static void printError(IMSession imsess, String errorStr)
                                 throws IOException {
    imsess.response.setContentType("text/plain");
    // regID may still be null here, which prints as "null".
    imsess.out.println("#USERID: " + imsess.regID);
    imsess.out.println("#RESULT: FAILED");
    imsess.out.println("#ERROR: " + errorStr);
  }

  public static void printOK(IMSession imsess)
                                 throws IOException {
    imsess.response.setContentType("text/plain");
    imsess.out.println("#USERID: " + imsess.regID);
    imsess.out.println("#RESULT: OK");
  }

  public static void printResult(IMSession imsess, String result)
                                 throws IOException {
    imsess.response.setContentType("text/plain");
    imsess.out.println("#USERID: " + imsess.regID);
    imsess.out.println("#RESULT:\n" + result);
  }
}
