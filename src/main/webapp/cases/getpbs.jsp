<%@ page import="mellevex.imsession.IMSession, mellevex.jsputil.GetpbsToolbox" %><%
  // Opens studies in the viewer: answers the study manifest (application/pb-study) of the studies
  // cGr (keys cKey, cKey_<study>) or of cExpMain and its priors, else the form of lockedstudies.jsp
  // when other users lock some of them, or the error.
  IMSession imsess = new IMSession(request, response, out);
  if (!imsess.regOK()) return;
  imsess.createIMRequest(false);
  GetpbsToolbox gt = new GetpbsToolbox(imsess);
  gt.collectAndCheckStudiesToOpen();
  if (gt.checkLocks()) gt.sendResponse();
%>