<%@ page contentType="text/plain; charset=UTF-8" import="java.sql.*, mellevex.imsession.IMEnv, mellevex.imsession.IMSession, mellevex.imtables.IMBaseFieldManager, mellevex.types.IMType, mellevex.util.Helper" %><%
  // The adjust fields of a foreign ID (updateOtherFields of inputs.js): the record of cTable
  // whose field cFilterField is cFilterValue gives, for each cQField "<COLID>_<input name>", the
  // line "<input name>=<URL-encoded value of COLID>" ("" for no such record).
  IMSession imsess = new IMSession(request, response, out);
  imsess.setNonCacheable();
  if (!imsess.regOK()) return;
  String table = request.getParameter("cTable"), key = request.getParameter("cFilterField");
  String[] fields = request.getParameterValues("cQField");
  if (table == null || key == null || fields == null || !IMBaseFieldManager.ALLTABLES.contains(table)
      || !IMBaseFieldManager.staticGetTableNames(key).contains(table)) {
    response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown table or field");
    return;
  }
  PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT * FROM " + table + " WHERE "
    + IMBaseFieldManager.staticGetDbName(key) + "=?");
  ps.setString(1, request.getParameter("cFilterValue"));
  ResultSet rs = ps.executeQuery();
  boolean found = rs.next();
  for (String f : fields) {
    int i = f.indexOf('_');
    String colid = i < 0 ? f : f.substring(0, i);
    if (i < 0 || !IMBaseFieldManager.staticGetTableNames(colid).contains(table)) continue;
    String v = found ? IMType.getValueFromRS(rs, IMBaseFieldManager.staticGetDbName(colid)) : "";
    out.print(f.substring(i + 1) + "=" + Helper.URLEncode(v == null ? "" : v) + "\n");
  }
  ps.close();
%>