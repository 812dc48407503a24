<%@ page contentType="text/html; charset=UTF-8" import="java.util.*, mellevex.exception.IMException, mellevex.imsession.IMSession, mellevex.jsputil.DicomToolbox, mellevex.layout.LayoutPart, mellevex.layout.LayoutRoot, mellevex.layout.cache.LayoutCache, mellevex.layout.datasource.DummyLayoutDataSource, mellevex.layout.macro.Macro, mellevex.types.flag.IMTypeur, mellevex.util.Helper" %><%
  // The layout editor (admins only): the layout cLayout, kept in the session while it is edited,
  // in "xml editing" mode. cOp applies to the part cPart (the layout itself when empty): addChild
  // (cChild after cAfter; cChild is a part name, editCols_<COLID>, labelCols_<COLID>,
  // button_<subtype>, reporttable_<css>_<columns>, copySelection or moveSelection of the ticked
  // parts), removeChild, fwdChild, bckChild, clone, props (its properties form), setProps (the
  // posted rty_<property> values), Save (writes the XML) and Open (reads the file again).
  IMSession imsess = new IMSession(request, response, out);
  imsess.setNonCacheable();
  if (!imsess.regOK()) return;
  imsess.createIMRequest(false);
  if (!imsess.hasRight(IMTypeur.ADMIN_RIGHT)) { response.sendError(HttpServletResponse.SC_FORBIDDEN); return; }
  String name = request.getParameter("cLayout"), op = request.getParameter("cOp"), id = request.getParameter("cPart");
  String key = "layouteditor:" + name, msg = null;
  LayoutRoot root = (LayoutRoot) imsess.sessionStuff.get(key);
  try {
    if (root == null || "Open".equals(op)) {
      root = LayoutCache.readLayout(LayoutCache.getFile(name));
      imsess.sessionStuff.put(key, root);
    }
  } catch (IMException e) {
    response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
    return;
  }
  LayoutPart part = id == null || id.length() == 0 ? root : root.getDescendant(id);
  try {
    if (part == null) throw new IMException("No part " + id);
    if ("addChild".equals(op)) part.addChild(request.getParameter("cChild"), request.getParameter("cAfter"), imsess.imRequest);
    else if ("removeChild".equals(op)) part.getParent().removeChild(id);
    else if ("fwdChild".equals(op)) part.getParent().fwdChild(id);
    else if ("bckChild".equals(op)) part.getParent().bckChild(id);
    else if ("clone".equals(op)) {
      imsess.imRequest.setProperty("selected_ID", id);
      part.getParent().addChild("copySelection", id, imsess.imRequest);
    } else if ("setProps".equals(op)) {
      for (String p : Collections.list(request.getParameterNames()))
        if (p.startsWith("rty_")) part.setProperty(p.substring(4), request.getParameter(p));
      part.check();
    } else if ("Save".equals(op)) {
      LayoutCache.saveLayout(name, root);
      msg = "Saved.";
    }
  } catch (IMException e) {
    msg = e.getMessage();
  }
  String error = null;
  try {
    root.check();
    root.checkErrorMessages();
  } catch (IMException e) {
    error = e.getMessage();
  }
  String buttons = "<a href=\"javascript:edit('addChild','#ID#')\">[add]</a> <a href=\"javascript:edit('props','#ID#')\">[properties]</a> "
    + "<a href=\"javascript:edit('bckChild','#ID#')\">[&lt;]</a> <a href=\"javascript:edit('fwdChild','#ID#')\">[&gt;]</a> "
    + "<a href=\"javascript:edit('clone','#ID#')\">[copy]</a> <a href=\"javascript:edit('removeChild','#ID#')\">[remove]</a>";
%><HTML><HEAD><TITLE>Layout <%= Helper.htmlEncode(name) %></TITLE>
<script language="JavaScript" src="/cases/imPopup.js"></script>
<script language="JavaScript">
function edit(op, id) {
  var f = document.editForm;
  f.cOp.value = op;
  f.cPart.value = decodeURIComponent(id.replace(/\+/g, " "));
  f.submit();
}
</script>
</HEAD><BODY>
<H2>Layout <%= Helper.htmlEncode(name) %> (<%= Helper.htmlEncode(root.getLayoutType()) %>)</H2>
<% if (msg != null) { %><P CLASS=message><%= Helper.htmlEncode(msg) %></P><% } %>
<% if (error != null) { %><P CLASS=error>First error: <%= Helper.htmlEncode(error) %></P><% } %>
<FORM NAME="editForm" METHOD=POST ACTION="/imadmin/layouteditor.jsp">
<INPUT TYPE=hidden NAME=cLayout VALUE="<%= Helper.htmlEncode(name) %>">
<INPUT TYPE=hidden NAME=cOp VALUE=""><INPUT TYPE=hidden NAME=cPart VALUE="">
New part <INPUT NAME=cChild VALUE="<%= Helper.htmlEncode(request.getParameter("cChild")) %>" SIZE=30>
after <INPUT NAME=cAfter VALUE="" SIZE=20>
field <%= DicomToolbox.getAvailableFieldsForLayout(imsess, root.getLayoutType(), "editForm", "cChild", "0") %>
(areagroup, element, datasourcenester, conditionalareagroup, reporttable_&lt;css&gt;_&lt;columns&gt;,
editCols_&lt;COLID&gt;, labelCols_&lt;COLID&gt;, button_&lt;subtype&gt;, copySelection, moveSelection)
<INPUT TYPE=button VALUE="Save" onClick="edit('Save', '')"> <INPUT TYPE=button VALUE="Reopen" onClick="edit('Open', '')">
<% if ("props".equals(op) && part != null && !(part instanceof Macro)) { %>
<H3>Properties of <%= Helper.htmlEncode(id) %></H3>
<%= part.getPropertiesForm("", imsess) %>
<INPUT TYPE=button VALUE="Set" onClick="edit('setProps', '<%= Helper.URLEncode(id) %>')">
<% } %>
<%= root.getHtml("", "xml editing", new DummyLayoutDataSource(imsess), buttons) %>
</FORM>
</BODY></HTML>
