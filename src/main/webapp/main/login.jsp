<%@ page contentType="text/html; charset=UTF-8" import="mellevex.imsession.IMSession, mellevex.jsputil.StyleToolbox, mellevex.jsputil.TabToolbox, mellevex.util.Helper" %><%
  // Login: reg_user and reg_passwd are checked against ACCESSTBL; on success the user goes on to
  // reg_dest, or to the user's start page (TabToolbox.getDefaultPageURL).
  IMSession imsess = new IMSession(request, response, out);
  imsess.setNonCacheable();
  String user = request.getParameter("reg_user");
  String dest = request.getParameter("reg_dest");
  String error = null;
  if (user != null) {
    error = imsess.login(user, request.getParameter("reg_passwd"));
    if (error == null) {
      response.sendRedirect(dest != null && dest.startsWith("/") ? dest : TabToolbox.getDefaultPageURL(user));
      return;
    }
  }
%><HTML><HEAD><TITLE>Login</TITLE>
<%= StyleToolbox.getStylePart(imsess, "main") %>
</HEAD><BODY>
<FORM METHOD=POST ACTION="/main/login.jsp">
<TABLE CLASS=login>
<TR><TH COLSPAN=2>Login</TH></TR>
<% if (error != null) { %><TR><TD COLSPAN=2 CLASS=error><%= Helper.htmlEncode(error) %></TD></TR><% } %>
<TR><TD>User</TD><TD><INPUT NAME="reg_user" VALUE="<%= Helper.htmlEncode(user == null ? "" : user) %>"></TD></TR>
<TR><TD>Password</TD><TD><INPUT TYPE=PASSWORD NAME="reg_passwd"></TD></TR>
<TR><TD COLSPAN=2><INPUT TYPE=SUBMIT VALUE="Login"></TD></TR>
</TABLE>
<INPUT TYPE=HIDDEN NAME="reg_dest" VALUE="<%= Helper.htmlEncode(dest == null ? "" : dest) %>">
</FORM>
</BODY></HTML>
