<%@ page contentType="text/html; charset=UTF-8" import="mellevex.imsession.IMSession, mellevex.util.IMMessage, mellevex.util.JSHelper" %><%
  // Acknowledges the system message cMessage for the user (the OK of its banner, opened as a
  // popup): the popup reloads the page that opened it and closes; without one it goes back.
  IMSession imsess = new IMSession(request, response, out);
  imsess.setNonCacheable();
  if (!imsess.regOK()) return;
  imsess.createIMRequest(true);
  String name = imsess.imRequest.getVal("cMessage", "");
  if (name.length() > 0 && IMMessage.isMessageNameValid(name) && IMMessage.exists(name)) {
    IMMessage.doAcknowledge(name, imsess.regID);
  }
  String back = request.getHeader("Referer");
  if (back == null) back = "/index.jsp";
%><HTML><BODY><SCRIPT language="JavaScript"><%= JSHelper.getPureJSVarDef("back", back) %>
if (window.opener && !window.opener.closed) { window.opener.location.reload(); window.close(); }
else location.replace(back);
</SCRIPT></BODY></HTML>
