/*
 * Builds fake servlet requests with a dynamic proxy and wraps sessions around them. It checks that
 * IMRequest saves a context file, merges it into a later request and disposes of it, that saving
 * needs a known session, and that a saved list expands with the page defaults. The test user's
 * USERS_DATA folder and Session rows are removed after the class.
 */
package mellevex.http;

import static mellevex.imsession.SampleSite.sql;
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import mellevex.exception.IMContextException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.lists.GenericUserList;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * Request contexts and list expansion.
 */
public class IMRequestTest {

  static final String USER = "test_ctxuser";

  /** A GET request of /cases/index.jsp with the parameters (name, value, ...; a name may repeat). */
  public static HttpServletRequest request(String... params) {
    Map<String, Vector<String>> map = new HashMap<String, Vector<String>>();
    // Parameters come in name, value pairs; a repeated name adds to the same Vector, so
    // getParameter gives its first value and getParameterValues all of them.
    for (int i = 0; i < params.length; i += 2) map.computeIfAbsent(params[i], k -> new Vector<String>()).add(params[i + 1]);
    return (HttpServletRequest) Proxy.newProxyInstance(IMRequestTest.class.getClassLoader(),
      new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
        switch (m.getName()) {
          case "getParameterNames": return new Vector<String>(map.keySet()).elements();
          case "getParameterValues": return map.containsKey(a[0]) ? map.get(a[0]).toArray(new String[0]) : null;
          case "getParameter": return map.containsKey(a[0]) ? map.get(a[0]).get(0) : null;
          case "getRequestURI": return "/cases/index.jsp";
          case "getQueryString": return "q=1";
          case "getMethod": return "GET";
          // Any other method answers 0 or false when it returns int or boolean, since a null could
          // not be unboxed there, and null otherwise.
          default: return m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? false : null;
        }
      });
  }

  /** The session of user and sid with a request of these parameters, its IMRequest made. */
  public static IMSession session(String user, String sid, String... params) {
    IMSession s = new IMSession(request(params), null, null);
    s.regID = user;
    s._sid = sid;
    // The IMRequest is made last, after regID and _sid, because a cDisposableContext is already
    // acted on while it is made.
    s.imRequest = new IMRequest(s, true);
    return s;
  }

  @AfterClass
  public static void cleanup() throws Exception {
    Helper.removeDirectoryRecursively(IMEnv.getEnv("USERS_DATA") + "/" + USER);
    sql("DELETE FROM Session WHERE USERID=?", USER);
  }

  @Test
  public void contextsAreSavedMergedAndDisposed() throws Exception {
    IMRequest saved = session(USER, "s1", "qf_PANM", "A*", "cPage", "3").imRequest;
    String ctx = saved.backupContext();
    // backupContext returns the context name and also keeps it in m_context; the file is
    // USERS_DATA/user/Session_sid/name.rec.
    assertEquals(ctx, saved.m_context);
    assertTrue(new File(IMEnv.getEnv("USERS_DATA") + "/" + USER + "/Session_s1/" + ctx + ".rec").exists());
    IMRequest merged = session(USER, "s1", "cContext", ctx, "cPage", "1").imRequest;
    merged.checkContext();
    assertEquals("A*", merged.getVal("qf_PANM"));
    assertEquals("1", merged.getVal("cPage")); // the request wins over its context
    assertTrue(merged.passAsForm("cPage").contains("<INPUT TYPE='HIDDEN' NAME='cPage' VALUE='1'>"));
    assertFalse(merged.passParamsExcept("cPage").contains("cPage"));
    // Just making the request deletes the context named by cDisposableContext.
    session(USER, "s1", "cDisposableContext", ctx);
    assertFalse(new File(saved.getContextFileName(ctx)).exists());
    try {
      session(USER, "s1", "cContext", ctx).imRequest.checkContext();
      fail("a deleted context is expired");
    } catch (IMContextException e) {
    }
  }

  @Test
  public void aSaveNeedsUserAndSession() throws Exception {
    try {
      new IMRequest(request("a", "b")).passAsFile("x");
      fail();
    } catch (RuntimeException e) { // not a NullPointerException: the session id is checked first
      assertTrue(e.getMessage(), e.getMessage().contains("sessionID is NULL"));
    }
    sql("INSERT INTO Session (SID, USERID, SIGNON, LASTACCESS) VALUES ('s2', ?, NOW(), NOW())", USER);
    // With no user given, passAsFile finds USER through the Session row of s2 inserted above.
    session(null, "s2", "a", "b").imRequest.passAsFile("Context_x"); // the user comes from Session
    assertTrue(new File(IMEnv.getEnv("USERS_DATA") + "/" + USER + "/Session_s2/Context_x.rec").exists());
  }

  @Test
  public void aSavedListIsExpandedWithThePageDefaults() {
    IMProperties list = new IMProperties();
    list.setProperty("qf_MODY", "CT");
    list.setProperty("cList_0", USER + "/mine"); // as the work list saves it
    list.recWrite(GenericUserList.getListFileName(0, USER, "mine"));
    IMRequest req = session(USER, "s3", "cList_0", USER + "/mine").imRequest;
    assertEquals("CT", req.getVal("qf_MODY"));
    // Expansion copies the list's qf_ values into the request.
    assertTrue(req.isListExpanded());
    assertEquals("DATE", req.getVal("cFields")); // $CONF/tableparams.cfg
    assertEquals("d_DATE", req.getVal("cSorts"));
  }
}
