<%@ page contentType="text/html; charset=UTF-8" import="java.util.TreeSet, mellevex.imsession.IMSession, mellevex.http.tabs.TabBean, mellevex.jsputil.StyleToolbox, mellevex.jsputil.TabToolbox, mellevex.util.Helper" %><%
  // Preferences: the user's start page (cDefaultPage, a tab name; "" clears it) and the skin of
  // the pages (cSkin; "" is Default). A POST with cSave stores both.
  IMSession imsess = new IMSession(request, response, out);
  imsess.setNonCacheable();
  if (!imsess.regOK()) return;
  imsess.createIMRequest(true);
  if (imsess.imRequest.exist("cSave") && "POST".equals(request.getMethod())) {
    TabToolbox.setDefaultPage(imsess.regID, imsess.imRequest.getVal("cDefaultPage", ""));
    StyleToolbox.setSkinName(imsess, imsess.imRequest.getVal("cSkin", ""));
  }
  if (imsess.sessionStuff.get("tabbean") == null) imsess.sessionStuff.put("tabbean", new TabBean());
  TabToolbox.writeHeader(imsess, "Preferences");
  String startPage = TabToolbox.getDefaultPage(imsess.regID);
  String skin = StyleToolbox.getSkinName(imsess);
%>
<FORM METHOD=POST ACTION="/pref/userinfo.jsp">
<TABLE>
<TR><TD>Start page</TD><TD><SELECT NAME="cDefaultPage"><OPTION VALUE="">(default)</OPTION><%
  for (String tab : new TreeSet<String>(TabToolbox.STARTPAGESMAP.keySet())) {
%><OPTION<%= tab.equals(startPage) ? " SELECTED" : "" %>><%= Helper.htmlEncode(tab) %></OPTION><%
  }
%></SELECT></TD></TR>
<TR><TD>Skin</TD><TD><SELECT NAME="cSkin"><OPTION VALUE="">Default</OPTION><%
  for (String s : StyleToolbox.getAllSkins()) {
%><OPTION<%= s.equals(skin) ? " SELECTED" : "" %>><%= Helper.htmlEncode(s) %></OPTION><%
  }
%></SELECT></TD></TR>
</TABLE>
<INPUT TYPE=SUBMIT NAME="cSave" VALUE="Save">
</FORM>
</BODY></HTML>
