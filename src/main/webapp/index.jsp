<%@ page contentType="text/html; charset=UTF-8" import="java.util.Arrays, mellevex.imsession.IMSession, mellevex.http.tabs.TabBean, mellevex.jsputil.TabToolbox, mellevex.util.Helper, mellevex.util.IMMessage" %><%
  // The start page: the certificate state and the system messages the user has not acknowledged.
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
<P>Certificate state: <SPAN CLASS=ct><%= Helper.htmlEncode(imsess.sessionVariables.getProperty("CT")) %></SPAN></P>
<%
  String[] files = IMMessage.listMessageFiles();
  Arrays.sort(files);
  for (String f : files) {
    IMMessage msg = new IMMessage(f.substring(0, f.length() - 4));
    if (msg.shouldShow(imsess.regID, imsess.regGroup)) out.println(msg.getMessageHTML(imsess) + "<BR>");
  }
%>
</BODY></HTML>
