<%@ page contentType="text/html; charset=UTF-8" import="mellevex.imsession.IMSession, mellevex.util.Helper, mellevex.util.IMKey" %><%
  // Redictation (the form of RedictationButtonMacro): opens the study cStudy in the viewer through
  // getpbs.jsp for redictating its interpretation int0_sopiuid of the type int0_typeid, in the
  // request context cContext.
  IMSession imsess = new IMSession(request, response, out);
  imsess.setNonCacheable();
  if (!imsess.regOK()) return;
  imsess.createIMRequest(false);
  String study = imsess.imRequest.getVal("cStudy", ""), context = imsess.imRequest.getVal("cContext");
  response.sendRedirect("/cases/getpbs.jsp?cReDictate=true&cGr=" + Helper.URLEncode(study) + "&cKey="
    + Helper.URLEncode(IMKey.genStudyKey(study, imsess._sid)) + "&int0_sopiuid=" + Helper.URLEncode(imsess.imRequest.getVal("int0_sopiuid"))
    + "&int0_typeid=" + Helper.URLEncode(imsess.imRequest.getVal("int0_typeid")) + (context == null ? "" : "&cContext=" + Helper.URLEncode(context)));
%>
