<%@ page contentType="text/html; charset=UTF-8" import="mellevex.http.IMRequest, mellevex.imsession.IMSession, mellevex.imtables.IMBaseFieldManager, mellevex.util.Helper" %><%
  // The filter pop-up of a table column (Table's popUpFilterWin): the filter string of the field
  // cField, sent to the table's page cIndexPage with the context of the page's state (cContext),
  // into the window parentwindow (then this pop-up closes) or into this one.
  IMSession imsess = new IMSession(request, response, out);
  imsess.setNonCacheable();
  if (!imsess.regOK()) return;
  imsess.createIMRequest(true);
  IMRequest req = imsess.imRequest;
  String field = req.getVal("cField", "");
  String indexPage = req.getVal("cIndexPage", "/cases/index.jsp");
  if (!indexPage.startsWith("/")) indexPage = "/cases/index.jsp";
  String target = req.getVal("parentwindow");
%><HTML><HEAD><TITLE>Filter</TITLE></HEAD><BODY>
<FORM action="<%= Helper.htmlEncode(indexPage) %>"<%= target == null ? "" : " target=\"" + Helper.htmlEncode(target) + "\" onSubmit=\"setTimeout('window.close()', 200)\"" %>>
<INPUT type="hidden" name="cContext" value="<%= Helper.htmlEncode(String.valueOf(req.m_context)) %>">
<INPUT type="hidden" name="cPage" value="1">
<%= Helper.htmlEncode(IMBaseFieldManager.DEFAULTFIELDMANAGER.getHeaderName(field)) %>:
<INPUT name="qf_<%= Helper.htmlEncode(field) %>" value="<%= Helper.htmlEncode(req.getVal("qf_" + field, "")) %>" size=40>
<INPUT type="submit" value="Filter">
<P><SMALL>* and ? are wildcards, ; separates alternatives, ! negates, ~ matches within the value.</SMALL></P>
</FORM>
</BODY></HTML>
