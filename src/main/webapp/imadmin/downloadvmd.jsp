<%@ page trimDirectiveWhitespaces="true" import="java.io.File, java.nio.file.Files, mellevex.imsession.IMEnv, mellevex.imsession.IMSession, mellevex.types.flag.IMTypeur" %><%
  // The .vmd file of an HL7 device (admins only), mapped as /imadmin/downloadvmd.cgi/<folder>/<id>.vmd
  // (the link of DicomToolbox.rowHL7Table): <id>.vmd of HL7_VMD_DIR.
  IMSession imsess = new IMSession(request, response, out);
  imsess.setNonCacheable();
  if (!imsess.regOK()) return;
  if (!imsess.hasRight(IMTypeur.ADMIN_RIGHT)) { response.sendError(HttpServletResponse.SC_FORBIDDEN); return; }
  String path = String.valueOf(request.getPathInfo());
  File vmd = new File(IMEnv.getEnv("HL7_VMD_DIR"), path.substring(path.lastIndexOf('/') + 1));
  if (!vmd.getName().endsWith(".vmd") || !vmd.isFile()) { response.sendError(HttpServletResponse.SC_NOT_FOUND); return; }
  response.setContentType("application/octet-stream");
  response.setContentLength((int) vmd.length());
  Files.copy(vmd.toPath(), response.getOutputStream());
%>
