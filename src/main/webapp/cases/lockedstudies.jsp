<%@ page contentType="text/html; charset=UTF-8" import="java.util.Properties, mellevex.imsession.IMSession, mellevex.util.Helper, mellevex.util.IMLock" %><%
  // Posted by getpbs.jsp when other users lock studies to open (cLocked): names the owners and
  // opens the studies all the same (getpbs.jsp with cDontCheckLock=true) in the window cOpener.
  IMSession imsess = new IMSession(request, response, out);
  if (!imsess.regOK()) return;
  imsess.createIMRequest(false);
  String[] locked = imsess.imRequest.getVals("cLocked");
%><HTML><HEAD><TITLE>Locked studies</TITLE></HEAD><BODY>
<FORM METHOD="get" ACTION="getpbs.jsp" TARGET="<%= Helper.htmlEncode(imsess.imRequest.getVal("cOpener", "")) %>">
<%= imsess.imRequest.passAsFormExcept("cLocked,cOpener") %><INPUT TYPE="HIDDEN" NAME="cDontCheckLock" VALUE="true">
<% for (String s : locked == null ? new String[0] : locked) {
     Properties p = new Properties();
     IMLock.lockStudy(imsess, s, "IsLocked", p); %><P>The study <%= Helper.htmlEncode(s) %> is locked by <%= Helper.htmlEncode(p.getProperty("Owner", "nobody")) %>.</P>
<% } %><INPUT TYPE="SUBMIT" VALUE="Open anyway"> <INPUT TYPE="BUTTON" VALUE="Cancel" onClick="self.close()">
</FORM></BODY></HTML>
