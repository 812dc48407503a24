<%@ page contentType="text/html; charset=UTF-8" import="mellevex.imsession.IMSession, mellevex.layout.cache.LayoutCache, mellevex.layout.datasource.ReportDataSource, mellevex.types.flag.IMTypeur, mellevex.util.Helper" %><%
  // The report of the study cGr (the status link of the worklist, IMTypeSTAT): the report layout
  // of /cases/layout.jsp in view mode, and the link back to cBack, a page of this server.
  IMSession imsess = new IMSession(request, response, out);
  imsess.setNonCacheable();
  if (!imsess.regOK()) return;
  imsess.createIMRequest(false);
  String study = imsess.imRequest.getVal("cGr", ""), back = imsess.imRequest.getVal("cBack", "");
  if (!back.startsWith(imsess.httpx_host + "/") && (!back.startsWith("/") || back.startsWith("//"))) back = "/cases/index.jsp";
  // the forms of the layout's buttons (Redictate) pass the study on as cStudy
  imsess.imRequest.setProperty("cStudy", study);
  imsess.sessionVariables.setProperty("bApproveRight", String.valueOf(imsess.hasRight(IMTypeur.REPORT_RIGHT)));
%><HTML><HEAD><TITLE>Report</TITLE>
<script language="JavaScript" src="/cases/imPopup.js"></script>
<script language="JavaScript" src="/cases/layout.js"></script>
</HEAD><BODY>
<%= LayoutCache.getLayout("report").getHtml("", "viewonly", new ReportDataSource(imsess, study)) %>
<P><A HREF="<%= Helper.htmlEncode(back) %>">Back</A></P>
</BODY></HTML>
