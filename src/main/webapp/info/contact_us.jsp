<%@ page contentType="text/html; charset=UTF-8" import="mellevex.imsession.IMEnv, mellevex.imsession.IMSession, mellevex.http.tabs.TabBean, mellevex.jsputil.TabToolbox, mellevex.util.Helper" %><%
  // The Info tab: the company (COMP_NAME) and its contact (SUPPORT_EMAIL).
  IMSession imsess = new IMSession(request, response, out);
  imsess.setNonCacheable();
  if (!imsess.regOK()) return;
  if (imsess.sessionStuff.get("tabbean") == null) imsess.sessionStuff.put("tabbean", new TabBean());
  TabToolbox.writeHeader(imsess, "Info");
  String mail = Helper.htmlEncode(IMEnv.getEnv("SUPPORT_EMAIL"));
%>
<H2>Contact</H2>
<P><%= Helper.htmlEncode(IMEnv.getEnv("COMP_NAME")) %><BR><A HREF="mailto:<%= mail %>"><%= mail %></A></P>
</BODY></HTML>
