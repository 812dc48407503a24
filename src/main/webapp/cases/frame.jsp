<%@ page trimDirectiveWhitespaces="true" import="java.io.File, java.nio.file.Files, java.sql.*, java.util.*, java.util.regex.*, mellevex.imsession.IMEnv, mellevex.imsession.IMSession, mellevex.util.Helper, mellevex.util.RepositoryHandler" %><%
  // A frame of an object as JPEG: f=<study>/<object file>_<frame>[.<width>x<height>w].jpg (the
  // thumbnails of the split page, the viewer's FrameRequest), made from the object in the study's
  // folder by dcmtk's dcmj2pnm, its wider side scaled to the size. An unknown object or frame
  // answers 404.
  IMSession imsess = new IMSession(request, response, out);
  if (!imsess.regOK()) return;
  Matcher m = Pattern.compile("([^/]+)/(.+)_(\\d+)(\\.(\\d+)x(\\d+)w?)?\\.jpg").matcher(String.valueOf(request.getParameter("f")));
  File dcm = null, jpg = File.createTempFile("frame", ".jpg", new File(IMEnv.getEnv("IMAGE_TMP")));
  List<String> cmd = null;
  if (m.matches()) {
    PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT ICOLUMNS, IROWS FROM " + IMEnv.getEnv("OBJECTTBL") + " WHERE STYIUID=? AND FNAME=?");
    ps.setString(1, m.group(1));
    ps.setString(2, m.group(2));
    ResultSet rs = ps.executeQuery();
    if (rs.next()) {
      dcm = new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, m.group(1)), m.group(2));
      cmd = new ArrayList<String>(Arrays.asList("dcmj2pnm", "+oj", "+Wm", "+F", m.group(3)));
      if (m.group(4) != null) cmd.addAll(rs.getLong(1) * Long.parseLong(m.group(6)) >= rs.getLong(2) * Long.parseLong(m.group(5))
        ? Arrays.asList("+Sxv", m.group(5)) : Arrays.asList("+Syv", m.group(6)));
      cmd.addAll(Arrays.asList(dcm.getPath(), jpg.getPath()));
    }
    ps.close();
  }
  if (cmd == null || !dcm.isFile() || Helper.runCommand(cmd.toArray(new String[0])) != 0) {
    jpg.delete();
    response.sendError(HttpServletResponse.SC_NOT_FOUND);
    return;
  }
  response.setContentType("image/jpeg");
  response.setContentLength((int) jpg.length());
  Files.copy(jpg.toPath(), response.getOutputStream());
  jpg.delete();
%>
