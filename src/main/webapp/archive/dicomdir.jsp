<%@ page contentType="text/html; charset=UTF-8" import="java.io.File, mellevex.imsession.IMSession, mellevex.http.tabs.TabBean, mellevex.jsputil.DicomDirToolbox, mellevex.jsputil.TabToolbox, mellevex.exception.IMException, mellevex.exception.IMSambaAuthRequiredException, mellevex.util.Helper" %><%
  // DICOM media: the local shares (dicomMedia.cfg) and the SMB shares of the client's PC. cShare
  // chooses a share (an SMB share is mounted first; the share is then kept in the request context
  // that the folder forms carry), cSubDir a folder in it. A host or share that refuses the login
  // asks for a user name and password (cOper=login), which are kept with the login (sessionStuff).
  IMSession imsess = new IMSession(request, response, out);
  imsess.setNonCacheable();
  if (!imsess.regOK()) return;
  imsess.createIMRequest(true);
  String share = imsess.imRequest.getVal("cShare", "");
  if ("login".equals(request.getParameter("cOper"))) {
    String prefix = share.length() > 0 ? "samba_" + share + "_auth_" : "samba_auth_";
    for (String[] c : new String[][] { { "name", "cUser" }, { "pass", "cPasswd" } }) {
      imsess.sessionStuff.put(Helper.encodeByRty(prefix + c[0]), imsess.imRequest.getVal(c[1], ""));
    }
    response.sendRedirect("/archive/dicomdir.jsp?cShare=" + Helper.URLEncode(share));
    return;
  }
  if (imsess.sessionStuff.get("tabbean") == null) imsess.sessionStuff.put("tabbean", new TabBean());
  TabToolbox.writeHeader(imsess, "Archive");
  String sub = imsess.imRequest.getVal("cSubDir", "");
  try {
    if (share.length() == 0) {
      out.println("<H3>DICOM media</H3>");
      for (Object s : DicomDirToolbox.getLocalShares().keySet())
        out.println("<A HREF=\"/archive/dicomdir.jsp?cShare=" + Helper.URLEncode((String) s) + "\">" + Helper.htmlEncode((String) s) + "</A><BR>");
      for (Object s : DicomDirToolbox.getSambaShares(imsess).keySet())
        out.println("<A HREF=\"/archive/dicomdir.jsp?cShare=" + Helper.URLEncode((String) s) + "\">//" + Helper.htmlEncode((String) s) + "</A><BR>");
    } else {
      String error = null;
      if (request.getParameter("cShare") != null) {
        if (!DicomDirToolbox.isShareLocal(share)) error = DicomDirToolbox.addMountPoint(imsess, share);
        imsess.imRequest.passAsFileExcept(null, "cUser,cPasswd");
      }
      if (error != null) {
        out.println("<H3>" + error + "</H3>");
      } else {
        out.println(DicomDirToolbox.getBrowserView(imsess, share, sub));
        String[] names = sub.contains("..") ? null : new File(DicomDirToolbox.getMountPoint(imsess, share), sub).list();
        for (int i = 0; names != null && i < names.length; i++)
          if (names[i].equalsIgnoreCase("DICOMDIR")) out.println("<P><B>DICOMDIR</B> found in " + Helper.htmlEncode("//" + share + sub));
      }
    }
  } catch (IMSambaAuthRequiredException e) {
%><H3>Please log in<%= e.getShare() == null ? "" : " to " + Helper.htmlEncode(e.getShare()) %></H3>
<FORM METHOD=POST ACTION="/archive/dicomdir.jsp"><INPUT TYPE=HIDDEN NAME="cOper" VALUE="login">
<INPUT TYPE=HIDDEN NAME="cShare" VALUE="<%= Helper.htmlEncode(e.getShare() == null ? "" : e.getShare()) %>">
User <INPUT NAME="cUser"> Password <INPUT TYPE=PASSWORD NAME="cPasswd"> <INPUT TYPE=SUBMIT VALUE="Log in"></FORM><%
  } catch (IMException e) {
    out.println("<H3>" + Helper.htmlEncode(e.getMessage()) + "</H3>");
  }
%>
</BODY></HTML>
