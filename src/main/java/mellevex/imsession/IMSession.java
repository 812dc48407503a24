package mellevex.imsession;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;

import mellevex.exception.IMContextException;
import mellevex.http.IMRequest;
import mellevex.util.Helper;

/**
 * The state of one page request of a user: the servlet objects of the JSP page, the logged-in
 * user (reg* fields), the session id and the parameters of the request (imRequest).
 * <P>
 * A page builds it from its implicit objects, calls regOK() (which sends an unregistered user to
 * the login page) and then createIMRequest(). A login is a row of the Session table; the browser
 * keeps its id in the cookie IMSID.
 */
public class IMSession {

  public static final String COOKIE = "IMSID";
  public static final String LOGINPAGE = "/main/login.jsp";

  public HttpServletRequest request;
  public HttpServletResponse response;
  public JspWriter out;
  public IMRequest imRequest = null;

  public String regID = null;
  public String regRights = null;
  public String regGroup = null;
  public String regIP = null;
  public String regCookie = null;
  public String regDest = null;
  public String _sid = null;
  public String httpx_host = null;
  public String httpn_host = null;
  public String http_server = null;
  public boolean bRegNotNeeded = false;

  /** per-login values (licence flags, ...) */
  public Properties sessionVariables = new Properties();
  /** per-login objects (the TabBean under "tabbean", ...) */
  public Map<String, Object> sessionStuff = new Hashtable<String, Object>();

  static final SecureRandom RANDOM = new SecureRandom();

  public IMSession(HttpServletRequest request, HttpServletResponse response, JspWriter out) {
    this.request = request;
    this.response = response;
    this.out = out;
    if (request != null) {
      regIP = request.getRemoteAddr();
      http_server = request.getServerName();
      String host = request.getHeader("Host");
      if (host == null) host = http_server + ":" + request.getServerPort();
      httpx_host = request.getScheme() + "://" + host;
      httpn_host = httpx_host;
      regDest = request.getParameter("reg_dest");
    }
  }

  /**
   * Checks the login of this request: the IMSID cookie must name a Session row that was used
   * within the timeout of security.rec. Fills the reg* fields and the per-login state. An
   * unregistered request is sent to the login page, unless bRegNotNeeded is set.
   *
   * @return true when the user is logged in
   */
  public boolean regOK() throws SQLException, IOException {
    String sid = getCookie(COOKIE);
    if (sid != null) {
      // A login idle longer than IMEnv.timeout minutes is refused even with a known cookie.
      PreparedStatement ps = IMEnv.getDB().prepareStatement(
        "SELECT s.USERID, a.RIGHTS, a.AGROUP FROM Session s, " + IMEnv.getEnv("ACCESSTBL")
        + " a WHERE a.ID=s.USERID AND s.SID=? AND s.LASTACCESS > NOW() - INTERVAL ? MINUTE");
      ps.setString(1, sid);
      // IMEnv.timeout must hold an integer, or NumberFormatException leaves regOK.
      ps.setInt(2, Integer.parseInt(IMEnv.timeout));
      ResultSet rs = ps.executeQuery();
      if (rs.next()) {
        regID = rs.getString(1);
        regRights = rs.getString(2);
        regGroup = rs.getString(3);
        regCookie = sid;
        _sid = sid;
        ps.close();
        // Each accepted request moves LASTACCESS, so the timeout counts from the last use, not
        // from login.
        ps = IMEnv.getDB().prepareStatement("UPDATE Session SET LASTACCESS=NOW() WHERE SID=?");
        ps.setString(1, sid);
        ps.executeUpdate();
        ps.close();
        // This comes only after _sid is set, since the per-login state is kept under it.
        loadSessionState();
        return true;
      }
      ps.close();
    }
    // With bRegNotNeeded set, or with no response, false is returned without a redirect.
    if (!bRegNotNeeded && response != null) {
      // reg_dest carries the requested URL to the login page; the constructor reads it back into
      // regDest.
      response.sendRedirect(LOGINPAGE + "?reg_dest=" + Helper.URLEncode(getDescribingURLString()));
    }
    return false;
  }

  /**
   * Logs the user in when the password matches the one in ACCESSTBL: records a Session row and
   * sets the IMSID cookie.
   *
   * @return null on success, else the reason for the refusal
   */
  public String login(String user, String passwd) throws SQLException {
    if (user == null || user.length() == 0) return IMEnv.getLocalMessage("LoginNoUser");
    PreparedStatement ps = IMEnv.getDB().prepareStatement(
      "SELECT PASSWD, RIGHTS, AGROUP FROM " + IMEnv.getEnv("ACCESSTBL") + " WHERE ID=?");
    ps.setString(1, user);
    ResultSet rs = ps.executeQuery();
    // An unknown user and a wrong password both give LoginFailed; a null password is hashed as
    // empty.
    boolean ok = rs.next() && hashPassword(passwd == null ? "" : passwd).equals(rs.getString(1));
    if (ok) {
      // These are read before ps.close(), which also closes the ResultSet.
      regRights = rs.getString(2);
      regGroup = rs.getString(3);
    }
    ps.close();
    if (!ok) return IMEnv.getLocalMessage("LoginFailed");
    regID = user;
    // The id is the current milliseconds followed by six random digits from 100000 to 999999.
    _sid = Long.toString(System.currentTimeMillis()) + (100000 + RANDOM.nextInt(900000));
    regCookie = _sid;
    ps = IMEnv.getDB().prepareStatement(
      "INSERT INTO Session (SID, USERID, SIGNON, LASTACCESS) VALUES (?, ?, NOW(), NOW())");
    ps.setString(1, _sid);
    ps.setString(2, user);
    ps.executeUpdate();
    ps.close();
    Cookie c = new Cookie(COOKIE, _sid);
    c.setPath("/");
    // HttpOnly keeps the cookie from page scripts; path "/" sends it to every page of the host.
    c.setHttpOnly(true);
    response.addCookie(c);
    loadSessionState();
    return null;
  }

  /**
   * The password as it is kept in ACCESSTBL.PASSWD: the hex SHA-256 of its UTF-8 bytes.
   */
  public static String hashPassword(String passwd) {
    try {
      StringBuilder sb = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-256").digest(passwd.getBytes(StandardCharsets.UTF_8))) {
        // Two lowercase hex digits per byte give 64 characters in all; equals is case-sensitive,
        // so stored hashes must be lowercase too.
        sb.append(String.format("%02x", b));
      }
      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide SHA-256, so this is not expected to happen.
      throw new RuntimeException(e);
    }
  }

  /**
   * The per-login state lives in the servlet session, under the session id.
   */
  @SuppressWarnings("unchecked")
  void loadSessionState() {
    HttpSession hs = request.getSession(true);
    // There is one entry per login id, so two logins in one servlet session keep separate state.
    Object[] state = (Object[]) hs.getAttribute("imsess_" + _sid);
    if (state == null) {
      // The first request of a login stores its own objects; later requests swap theirs for the
      // stored ones, dropping anything set before this call.
      state = new Object[] { sessionVariables, sessionStuff };
      hs.setAttribute("imsess_" + _sid, state);
    }
    sessionVariables = (Properties) state[0];
    sessionStuff = (Map<String, Object>) state[1];
  }

  String getCookie(String name) {
    Cookie[] cookies = request.getCookies();
    if (cookies != null) {
      for (Cookie c : cookies) {
        if (name.equals(c.getName())) return c.getValue();
      }
    }
    return null;
  }

  public void createIMRequest(boolean merge) throws IMContextException {
    imRequest = new IMRequest(this, merge);
    imRequest.checkContext();
  }

  public void setNonCacheable() {
    response.setHeader("Cache-Control", "no-cache, no-store");
    response.setHeader("Pragma", "no-cache");
    // Expires 0 is a date in the past, so HTTP/1.0 caches treat the page as stale as well.
    response.setDateHeader("Expires", 0);
  }

  public boolean hasRight(String right) {
    // This is a substring test: "A" is held when regRights contains it anywhere; a null or empty
    // right is never held.
    return regRights != null && right != null && right.length() > 0 && regRights.indexOf(right) >= 0;
  }

  /**
   * The user whose saved lists, filters and profile apply.
   */
  public String getProfileUser() {
    return regID;
  }

  /**
   * The URL of the current page with its query string.
   */
  public String getDescribingURLString() {
    String q = request.getQueryString();
    return request.getRequestURI() + (q == null ? "" : "?" + q);
  }

  public boolean isNetscape() {
    String agent = request.getHeader("User-Agent");
    return agent != null && agent.indexOf("Netscape") >= 0;
  }

  /**
   * True when the client is a dedicated reading workstation, which opens no popup windows.
   */
  public boolean isDedicatedWs() {
    return "true".equals(sessionVariables.getProperty("DedicatedWs"));
  }

  public boolean isRegisteredViewer() {
    return "true".equals(sessionVariables.getProperty("RegisteredViewer"));
  }

  /**
   * True for the built-in accounts ("system" and the "#...#" ones such as #SYSTEM#), which have
   * every right and no row in ACCESSTBL.
   */
  public static boolean isStatic(String user) {
    // A lone "#" is not static; "##" is.
    return user != null && ("system".equals(user) || (user.length() > 1 && user.startsWith("#") && user.endsWith("#")));
  }
}
