<%@ page contentType="text/html; charset=UTF-8" import="java.util.Enumeration, mellevex.exception.IMException, mellevex.filters.IMFilterString, mellevex.http.IMRequest, mellevex.http.tabs.TabBean, mellevex.imsession.IMSession, mellevex.imtables.*, mellevex.jsputil.TabToolbox, mellevex.lists.ListDescriptor, mellevex.tables.*, mellevex.types.flag.IMTypeur, mellevex.util.Helper, mellevex.util.IMProperties, mellevex.util.JSHelper" %><%
  // The work list: the studies of the user's list (cFields, cSorts a_/d_, qf_<COLID> filters;
  // the defaults of $CONF/tableparams.cfg), page by page, each with its Open link. The page's
  // state is saved as a context that its links and the filter pop-up come back with. cExport
  // sends the page as an Excel sheet, cTestFriendly the whole list as tab-separated text,
  // id_<study>=<row> asks for rows again (xmlhttp.js), and cSaveList=<name> saves the filters,
  // fields and sorts as a list of the user (opened again by cList_0=<user>/<name>). cExpMode (one
  // of WorklistResult.getExpandModes) shows each row's priors under it.
  final String PAGE = "/cases/index.jsp";
  IMSession imsess = new IMSession(request, response, out);
  imsess.setNonCacheable();
  if (!imsess.regOK()) return;
  imsess.createIMRequest(true);
  IMRequest req = imsess.imRequest;
  req.expandList(PAGE);
  // a request with its own filters gets no defaults from expandList: it still needs fields and sorts
  String[] defFields = TableParams.getDefaultFields(PAGE, imsess), defSorts = TableParams.getDefaultSorts(PAGE);
  if (!req.exist("cFields") && defFields != null) req.setProperty("cFields", defFields);
  if (!req.exist("cSorts") && defSorts != null) req.setProperty("cSorts", defSorts);
  String saveAs = req.getVal("cSaveList", "");
  String saved = null;
  req.delProperty("cSaveList");
  // ".access" is no list name: that file is the user's restriction (WorklistTableParams)
  if (saveAs.length() > 0 && saveAs.indexOf('/') < 0 && !saveAs.equals(".access") && imsess.hasRight(IMTypeur.LIST_SAVING_RIGHT)
      && new ListDescriptor(0, imsess.getProfileUser(), saveAs).getFileName() != null) {
    IMProperties list = new IMProperties();
    list.setProperty(ListDescriptor.LISTPARAM + "0", imsess.getProfileUser() + "/" + saveAs);
    for (Enumeration<String> e = req.getParameterNames(); e.hasMoreElements();) {
      String name = e.nextElement();
      if (name.startsWith("qf_") || name.equals("cFields") || name.equals("cSorts"))
        list.setProperty(name, String.join("\n", req.getVals(name)));
    }
    list.recWrite(new ListDescriptor(0, imsess.getProfileUser(), saveAs).getFileName());
    saved = saveAs;
  }

  TableDescriptor desc = new TableDescriptor(imsess, true, true, true, true);
  WorklistTableParams params = new WorklistTableParams(imsess, imsess.getProfileUser(), imsess.hasRight(IMTypeur.ADMIN_RIGHT));
  desc.setTableParams(params);
  desc.setFieldManager(IMBaseFieldManager.DEFAULTFIELDMANAGER);
  boolean updating = desc.isUpdating();
  String context = updating || Table.isExporting(imsess) ? req.m_context : req.backupContext();
  desc.addExtraColumn("Open", new Column(new DataHeader(desc, "Open"), new OpenAction(desc, "cGr",
    "/cases/getpbs.jsp?cContext=" + Helper.URLEncode(String.valueOf(context)), null, "", "Open"), "Open"));
  boolean batch = imsess.hasRight(IMTypeur.ADMIN_RIGHT);
  if (batch) {
    // the check boxes of the rows (the form Batch of Table) take the studies to the actions page
    desc.formParams = " action=\"/cases/actions.jsp\"";
    desc.addExtraColumn("_FIRST", new Column(new BatchHeader(), new Cell() {
      public String getContent(IMSession s, Result r) { return "<INPUT type=checkbox name=cGr value=\"" + Helper.htmlEncode(r.getRowID()) + "\">"; }
    }, "Batch"));
  }
  WorklistResult result = new WorklistResult(desc);
  desc.setResult(result);
  Table table = new Table(desc);
  if (table.handleExport(imsess)) return;
  if (updating) {
    table.printTableAJAXData(imsess);
    return;
  }
  if (imsess.sessionStuff.get("tabbean") == null) imsess.sessionStuff.put("tabbean", new TabBean());
  TabToolbox.writeHeader(imsess, "Work List");
  out.println(JSHelper.getJSVarDef("pageContext", context));
  table.printScript(params, imsess);
  Table.printUpdateScript(imsess);
  String listName = params.getListName(false);
  if (saved != null) { %><P>The list <B><%= Helper.htmlEncode(saved) %></B> has been saved.</P><% }
  // a filter that IMFilterString refuses matches nothing (IMBaseFieldManager): say why
  for (String colid : params.getFilters().stringPropertyNames()) {
    try { new IMFilterString(params.getFilters().getProperty(colid)); }
    catch (IMException e) { %><P>The filter of <B><%= Helper.htmlEncode(IMBaseFieldManager.DEFAULTFIELDMANAGER.getHeaderName(colid)) %></B> is refused: <%= Helper.htmlEncode(e.getMessage()) %></P><% }
  }
  if (listName.length() > 0) { %><P>List: <B><%= Helper.htmlEncode(listName) %></B></P><% }
  table.printTableTop(imsess);
  table.print(imsess);
  if (batch) { %><P><A href="javascript:document.Batch.submit()">Actions</A> on the checked studies</P><% }
%>
<FORM action="<%= PAGE %>">
<INPUT type="hidden" name="cContext" value="<%= Helper.htmlEncode(context) %>">
<A href="/cases/lists.jsp">Lists</A> &nbsp; Rows with:
<SELECT name="cExpMode" onChange="location.href = expandParams + '&amp;cExpMode=' + encodeURIComponent(this.value)">
<OPTION value="none">no priors</OPTION><% for (String m : result.getExpandModes()) { %>
<OPTION<%= m.equals(params.getExpMode()) ? " SELECTED" : "" %>><%= m %></OPTION><% } %></SELECT><% if (imsess.hasRight(IMTypeur.LIST_SAVING_RIGHT)) { %>
&nbsp; Save as list: <INPUT name="cSaveList" size=20> <INPUT type="submit" value="Save"><% } %>
</FORM>
</BODY></HTML>
