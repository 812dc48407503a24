<%@ page contentType="text/html; charset=UTF-8" import="java.sql.*, mellevex.imsession.IMEnv, mellevex.imsession.IMSession, mellevex.http.tabs.TabBean, mellevex.jsputil.TabToolbox, mellevex.types.flag.IMTypeur, mellevex.util.Helper" %><%
  // User rights (admins only): choose a user (cUser) and edit its rights; a POST with cSave
  // stores the checked boxes, with the forced rights applied, in ACCESSTBL.RIGHTS.
  IMSession imsess = new IMSession(request, response, out);
  imsess.setNonCacheable();
  if (!imsess.regOK()) return;
  imsess.createIMRequest(true);
  if (!imsess.hasRight(IMTypeur.ADMIN_RIGHT)) { response.sendError(HttpServletResponse.SC_FORBIDDEN); return; }
  String table = IMEnv.getEnv("ACCESSTBL");
  String user = imsess.imRequest.getVal("cUser", "");
  IMTypeur ur = new IMTypeur();
  Connection db = IMEnv.getDB();
  if (user.length() > 0 && imsess.imRequest.exist("cSave") && "POST".equals(request.getMethod())) {
    PreparedStatement ps = db.prepareStatement("UPDATE " + table + " SET RIGHTS=? WHERE ID=?");
    ps.setString(1, IMTypeur.applyForcedRights(ur.convertInput(imsess.imRequest.getPropsWithPrefix("rights_"))));
    ps.setString(2, user);
    ps.executeUpdate();
    ps.close();
  }
  if (imsess.sessionStuff.get("tabbean") == null) imsess.sessionStuff.put("tabbean", new TabBean());
  TabToolbox.writeHeader(imsess, "Admin");
%>
<FORM METHOD=POST ACTION="/imadmin/users.jsp">
User <SELECT NAME="cUser" onChange="this.form.submit()"><OPTION VALUE=""></OPTION><%
  String rights = null;
  PreparedStatement ps = db.prepareStatement("SELECT ID, RIGHTS FROM " + table + " ORDER BY ID");
  ResultSet rs = ps.executeQuery();
  while (rs.next()) {
    if (rs.getString(1).equals(user)) rights = rs.getString(2);
%><OPTION<%= rs.getString(1).equals(user) ? " SELECTED" : "" %>><%= Helper.htmlEncode(rs.getString(1)) %></OPTION><%
  }
  ps.close();
%></SELECT> <A HREF="/imadmin/chgroup.jsp">Groups</A> <A HREF="/imadmin/messages.jsp">Messages</A>
<A HREF="/imadmin/dicom.jsp">DICOM and HL7 devices</A> Layouts:<%
  String[] layouts = new java.io.File(IMEnv.getEnv("LAYOUT_DIR")).list();
  java.util.Arrays.sort(layouts);
  for (String f : layouts) if (f.endsWith(".xml")) {
%> <A HREF="/imadmin/layouteditor.jsp?cLayout=<%= Helper.URLEncode(f.substring(0, f.length() - 4)) %>"><%= Helper.htmlEncode(f.substring(0, f.length() - 4)) %></A><%
  }
%>
<% if (rights != null) { %>
<%= ur.input("rights", rights, false, imsess, null) %>
<INPUT TYPE=SUBMIT NAME="cSave" VALUE="Save">
<% } %>
</FORM>
</BODY></HTML>
