<%@ page contentType="text/html; charset=UTF-8" import="mellevex.actions.UserList, mellevex.http.IMRequest, mellevex.http.tabs.TabBean, mellevex.imsession.IMSession, mellevex.imtables.*, mellevex.jsputil.TabToolbox, mellevex.lists.GenericUserList, mellevex.lists.ListDescriptor, mellevex.tables.*, mellevex.util.Helper, mellevex.util.JSHelper" %><%
  // The saved lists of type cListType (0, the work list, by default): the user's own and those
  // of the user's group, everybody's for an administrator (UserListResult), with the number of
  // their studies when cShowSizes=true (the "Show #Items" control). Open shows a list on its
  // page (cList_<type>=<owner>/<name>).
  IMSession imsess = new IMSession(request, response, out);
  imsess.setNonCacheable();
  if (!imsess.regOK()) return;
  imsess.createIMRequest(true);
  IMRequest req = imsess.imRequest;
  int type = 0;
  try { type = Integer.parseInt(req.getVal("cListType", "0")); } catch (NumberFormatException e) { }
  final String code = ListDescriptor.LISTPARAM + type;
  final String listPage = GenericUserList.getPages(type).isEmpty() ? "/cases/index.jsp" : GenericUserList.getPages(type).get(0);
  UserList actions = new UserList();
  actions.setListUserRights(imsess.regRights);
  UserListFieldManager fm = new UserListFieldManager(imsess, actions);
  req.setProperty("cFields", fm.getFields());
  TableDescriptor desc = new TableDescriptor(imsess, true, true, true, false);
  TableParams params = new TableParams(req);
  desc.setTableParams(params);
  desc.setFieldManager(fm);
  desc.setTopCells(new TopCell[] { new ShowCountsTopCell(desc) });
  desc.addExtraColumn("_FIRST", new Column(new Header() {
    public void printFirstRow(IMSession s, boolean sort) throws java.io.IOException { s.out.println("<TH>&nbsp;</TH>"); }
    public void printSecondRow(IMSession s, boolean filter) throws java.io.IOException { s.out.println("<TH>&nbsp;</TH>"); }
  }, new Cell() {
    public String getContent(IMSession s, Result r) {
      String list = r.getValue("LUSR", "") + "/" + r.getValue("LLST", "");
      return "<A href=\"" + listPage + "?" + code + "=" + Helper.URLEncode(list) + "\">Open</A>";
    }
  }, "Open"));
  String context = req.backupContext();
  desc.setResult(new UserListResult(desc, imsess.getProfileUser(), type,
    "true".equals(req.getVal(ShowCountsTopCell.SHOW_SIZES_PAR))));
  Table table = new Table(desc);
  if (imsess.sessionStuff.get("tabbean") == null) imsess.sessionStuff.put("tabbean", new TabBean());
  TabToolbox.writeHeader(imsess, "Work List");
  out.println(JSHelper.getJSVarDef("pageContext", context));
  table.printScript(params, imsess);
  table.printTableTop(imsess);
  table.print(imsess);
%>
<P><A href="<%= listPage %>">Work list</A></P>
</BODY></HTML>
