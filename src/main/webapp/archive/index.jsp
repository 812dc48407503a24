<%@ page contentType="text/html; charset=UTF-8" import="mellevex.imsession.IMSession, mellevex.http.tabs.TabBean, mellevex.jsputil.TabToolbox" %><%
  // The Archive tab: the archive pages of this program, the DICOM media browser.
  IMSession imsess = new IMSession(request, response, out);
  imsess.setNonCacheable();
  if (!imsess.regOK()) return;
  if (imsess.sessionStuff.get("tabbean") == null) imsess.sessionStuff.put("tabbean", new TabBean());
  TabToolbox.writeHeader(imsess, "Archive");
%>
<H2>Archive</H2>
<P><A HREF="/archive/dicomdir.jsp">DICOM media</A></P>
</BODY></HTML>
