<%@ page contentType="text/html; charset=UTF-8" import="mellevex.imsession.IMSession, mellevex.http.tabs.TabBean, mellevex.jsputil.TabToolbox, mellevex.util.Helper" %><%
  // The start page.
  IMSession imsess = new IMSession(request, response, out);
  imsess.setNonCacheable();
  if (!imsess.regOK()) return;
  imsess.createIMRequest(true);
  if (imsess.sessionStuff.get("tabbean") == null) imsess.sessionStuff.put("tabbean", new TabBean());
  TabToolbox.ct(imsess);
  TabToolbox.checkLicense(imsess);
  TabToolbox.writeHeader(imsess, "Main");
%>
<H2>Welcome, <%= Helper.htmlEncode(imsess.regID) %></H2>
</BODY></HTML>
