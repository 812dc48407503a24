<%@ page contentType="text/html; charset=UTF-8" import="mellevex.actions.*, mellevex.imsession.IMSession, mellevex.util.Helper" %><%
  // Actions on studies (admins only): pick an action of DcActionManager (cAction), fill its
  // parameter form and run it (POST with cRun) on the studies cGr: Study Instance UIDs, e.g. the
  // rows chosen on the worklist, as several values or separated by white space.
  IMSession imsess = new IMSession(request, response, out);
  imsess.setNonCacheable();
  if (!imsess.regOK()) return;
  imsess.createIMRequest(true);
  if (!imsess.hasRight("A")) { response.sendError(HttpServletResponse.SC_FORBIDDEN); return; }
  String name = imsess.imRequest.getVal("cAction", "");
  DcAction action = DcActionManager.getActionForName(name);
  String[] gr = imsess.imRequest.getVals("cGr");
  String studies = gr == null ? "" : String.join(" ", gr).trim();
  boolean post = "POST".equals(request.getMethod());
  if (action != null) {
    action.setList(imsess.regID, "");
    if (post) action.processParamInput(request.getParameterMap(), imsess);
  }
%><HTML><HEAD><TITLE>Actions</TITLE></HEAD><BODY>
<FORM METHOD="post" ACTION="actions.jsp"><TABLE>
<TR class=BgShadow><TD align="right">Action:</TD><TD><SELECT NAME="cAction" onChange="this.form.submit()"><OPTION></OPTION>
<% for (DcAction a : DcActionManager.getActions()) { %><OPTION<%= a.getName().equals(name) ? " SELECTED" : "" %>><%= Helper.htmlEncode(a.getName()) %></OPTION>
<% } %></SELECT></TD><%= action == null ? "" : action.createParamInput(imsess) %></TR>
<TR class=BgShadow><TD align="right" valign="top">Studies:</TD><TD><TEXTAREA NAME="cGr" ROWS=4 COLS=66><%= Helper.htmlEncode(studies) %></TEXTAREA></TD></TR>
</TABLE><INPUT TYPE="SUBMIT" NAME="cRun" VALUE="Run"></FORM>
<% if (action != null && post && imsess.imRequest.exist("cRun")) action.runActions(imsess, studies); %>
</BODY></HTML>
