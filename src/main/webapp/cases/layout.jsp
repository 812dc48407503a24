<%@ page contentType="text/html; charset=UTF-8" import="java.util.*, mellevex.exception.IMException, mellevex.imsession.IMSession, mellevex.imtables.IMBaseFieldManager, mellevex.layout.LayoutRoot, mellevex.layout.cache.LayoutCache, mellevex.layout.datasource.*, mellevex.layout.datasource.pointer.*, mellevex.types.flag.IMTypeur, mellevex.util.Helper" %><%!
  /** The data of the record rec for the layout type (generic layouts select their own). */
  static LayoutDataSource open(IMSession s, LayoutRoot root, String rec) {
    String type = root.getLayoutType();
    if ("report".equals(type)) return new ReportDataSource(s, rec);
    if ("notify".equals(type)) return new NotifyDataSource(s, "", "", Collections.singletonList(rec), s.regRights);
    if ("generic".equals(type)) return new ContainerDataSource(s, root);
    DBLayoutDataSource lds = DBLayoutFactory.getDefaultDBLDS(s, type);
    lds.setRowID(rec);
    return lds;
  }

  /**
   * Saves the posted inputs (named by FieldInstancePointer) through applyFormData, table by table:
   * the changed fields, and the fields of a new row (no row ID), which gets the record's ID in the
   * main table of the layout type, and the fields joining it to the record in another table.
   */
  static String save(IMSession s, String type, String rec, HttpServletRequest req) {
    Map<String, Map<String[], String[]>> byTable = new TreeMap<String, Map<String[], String[]>>();
    for (String p : Collections.list(req.getParameterNames())) {
      FieldInstancePointer fi = FieldInstancePointer.decomposeFormInputName(p);
      if (fi == null) continue;
      String t = fi.m_source.m_stable, nv = req.getParameter(p), orig = "";
      if (fi.m_sRowID != null) {
        orig = new DBLayoutDataSource(s, null, t, null, fi.m_sRowID).getValue(new FieldPointer(t, fi.m_sfieldID), "");
        if (orig.equals(nv)) continue;
      }
      if (!byTable.containsKey(t)) byTable.put(t, new HashMap<String[], String[]>());
      byTable.get(t).put(new String[] {t, fi.m_sRowID, fi.m_sfieldID}, new String[] {orig, nv});
    }
    LayoutDescriptor ld = LayoutDescriptor.getLD4LayoutType(type);
    for (Map.Entry<String, Map<String[], String[]>> e : byTable.entrySet()) {
      String t = e.getKey();
      Map<String[], String[]> m = e.getValue();
      Set<String> newFields = new HashSet<String>();
      for (String[] k : m.keySet()) if (k[1] == null) newFields.add(k[2]);
      if (ld != null && !newFields.isEmpty()) {
        Map<String, String> links = new HashMap<String, String>();
        if (t.equals(ld.m_smainTable)) links.put(IMBaseFieldManager.staticGetIDField(t), rec);
        else {
          DBLayoutDataSource main = new DBLayoutDataSource(s, null, ld.m_smainTable, null, rec);
          for (String[] c : IMBaseFieldManager.getCommonFields(ld.m_smainTable, t))
            links.put(c[1], main.getValue(new FieldPointer(ld.m_smainTable, c[0]), ""));
        }
        for (Map.Entry<String, String> l : links.entrySet())
          if (!newFields.contains(l.getKey())) m.put(new String[] {t, null, l.getKey()}, new String[] {"", l.getValue()});
      }
      if (!new DBLayoutDataSource(s, null, t, null, null).applyFormData(m)) return "Saving " + t + " failed.";
    }
    return byTable.isEmpty() ? "Nothing changed." : "Saved.";
  }
%><%
  // A layout (cLayout, under $LAYOUT_DIR) for the record cRec (or cStudy: the study of a report
  // layout; the row of a database layout), in the mode cMode: viewonly (default), editonly, printfriendly or
  // batch approving. cOp Save stores the posted form.
  IMSession imsess = new IMSession(request, response, out);
  imsess.setNonCacheable();
  if (!imsess.regOK()) return;
  imsess.createIMRequest(false);
  String name = request.getParameter("cLayout"), rec = request.getParameter("cRec"), mode = request.getParameter("cMode");
  if (rec == null) rec = request.getParameter("cStudy");
  if (!Arrays.asList("editonly", "printfriendly", "batch approving").contains(mode)) mode = "viewonly";
  LayoutRoot root;
  try {
    root = LayoutCache.getLayout(name);
  } catch (IMException e) {
    response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
    return;
  }
  String msg = null;
  if ("POST".equals(request.getMethod()) && "Save".equals(request.getParameter("cOp")))
    msg = save(imsess, root.getLayoutType(), rec, request);
  // the report right lets the user redictate transcribed interpretations
  imsess.sessionVariables.setProperty("bApproveRight", String.valueOf(imsess.hasRight(IMTypeur.REPORT_RIGHT)));
  LayoutDataSource lds = open(imsess, root, rec);
  root.getValidator().setDataSource(lds);
  boolean edit = "editonly".equals(mode);
%><HTML><HEAD><TITLE><%= Helper.htmlEncode(name) %></TITLE>
<script language="JavaScript" src="/cases/imPopup.js"></script>
<script language="JavaScript" src="/cases/layout.js"></script>
<script language="JavaScript" src="/cases/inputs.js"></script>
</HEAD><BODY>
<% if (msg != null) { %><P CLASS=message><%= Helper.htmlEncode(msg) %></P>
<% } if (!edit) out.print(root.getHtml("", mode, lds)); %>
<FORM NAME="saveForm" METHOD=POST ACTION="/cases/layout.jsp">
<INPUT TYPE=hidden NAME=cLayout VALUE="<%= Helper.htmlEncode(name) %>">
<INPUT TYPE=hidden NAME=cRec VALUE="<%= Helper.htmlEncode(rec) %>">
<INPUT TYPE=hidden NAME=cMode VALUE="<%= Helper.htmlEncode(mode) %>">
<INPUT TYPE=hidden NAME=cStudy VALUE="<%= Helper.htmlEncode(rec) %>">
<INPUT TYPE=hidden NAME=cOp VALUE=""><INPUT TYPE=hidden NAME=cField VALUE="">
<% if (edit) out.print(root.getHtml("", mode, lds)); %>
</FORM>
</BODY></HTML>
