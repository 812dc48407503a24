<%@ page contentType="text/html; charset=UTF-8" import="mellevex.imsession.IMSession, mellevex.http.tabs.TabBean, mellevex.jsputil.TabToolbox" %><%
  // The Accounting tab: the tab page of the accounting part, which this program does not hold.
  IMSession imsess = new IMSession(request, response, out);
  imsess.setNonCacheable();
  if (!imsess.regOK()) return;
  if (imsess.sessionStuff.get("tabbean") == null) imsess.sessionStuff.put("tabbean", new TabBean());
  TabToolbox.writeHeader(imsess, "Accounting");
%>
<H2>Accounting</H2>
</BODY></HTML>
