<%@ page contentType="text/html; charset=UTF-8" import="mellevex.imsession.IMSession, mellevex.imtables.IMBaseFieldManager, mellevex.imtables.RelevantResult, mellevex.jsputil.PriorToolbox, mellevex.tables.TableParams, mellevex.util.Helper" %><%
  // The relevant priors of the study cStudy: its patient's other local studies and, unless
  // cLocalOnly=true, those of the archive catalogue, with the columns cFields, sorted by cSorts (or
  // the sort of the page cBack), paged by cPage and cPageSize. cRelevName names the patient.
  IMSession imsess = new IMSession(request, response, out);
  imsess.setNonCacheable();
  if (!imsess.regOK()) return;
  imsess.createIMRequest(true);
  String study = imsess.imRequest.getVal("cStudy", "");
  String name = imsess.imRequest.getVal("cRelevName");
  String back = imsess.imRequest.getVal("cBack");
  TableParams tp = PriorToolbox.createTableParams(imsess);
  if (imsess.imRequest.getVal("cSorts") == null) tp.setSort(PriorToolbox.getSorts(imsess, tp.getSort()));
  boolean localOnly = "true".equals(imsess.imRequest.getVal("cLocalOnly"));
  // the result lists every row: the current study is left out here, before paging and counting
  int pageSize = tp.getPageSize(), first = (tp.getPage() - 1) * pageSize, count = 0;
  tp.setPageSize(-1);
  RelevantResult res = PriorToolbox.getPriorResult(imsess, study, tp,
    localOnly ? RelevantResult.MODE_LOCALONLY : RelevantResult.MODE_NORMAL, null, false);
  String[] fields = tp.getFields();
  String link = request.getRequestURI() + "?" + imsess.imRequest.passParamsExcept("cPage") + "cPage=";
%><HTML><HEAD><TITLE>Relevant studies</TITLE></HEAD><BODY>
<H2>Relevant studies<%= name == null ? "" : " of " + Helper.htmlEncode(name) %></H2>
<TABLE BORDER=1><TR><TH>Source</TH><% for (String f : fields) { %><TH><%= Helper.htmlEncode(String.valueOf(IMBaseFieldManager.staticGetUiName(f))) %></TH><% } %></TR>
<% while (res.next()) {
     if (study.equals(res.getValue("SYUI")) || ++count <= first || (pageSize > 0 && count > first + pageSize)) continue; %><TR><TD><%= res.getRecordSource() %></TD><%
     for (String f : fields) { %><TD><%= Helper.htmlEncode(res.getValue(f, "")) %></TD><% } %></TR>
<% } %></TABLE>
<P>Page <%= tp.getPage() %><%
  if (tp.getPage() > 1) { %> <A HREF="<%= link + (tp.getPage() - 1) %>">Previous</A><% }
  if (pageSize > 0 && first + pageSize < count) { %> <A HREF="<%= link + (tp.getPage() + 1) %>">Next</A><% }
  if (back != null) { %> <A HREF="<%= Helper.htmlEncode(back) %>">Back</A><% } %></P>
</BODY></HTML>
