<%@ page contentType="text/plain; charset=UTF-8" import="java.util.Properties, mellevex.imsession.IMSession, mellevex.imtables.IMBaseFieldManager, mellevex.jsputil.IfaceToolbox" %><%
  // A record posted by a machine (let in like /iface/device.jsp): the fields named in cFields
  // (COLIDs, separated by commas), converted through the field dictionary, are written as
  // "COLID=value" lines into a temporary file of $TMP, whose path is the answer.
  IMSession imsess = new IMSession(request, response, out);
  if (!IfaceToolbox.isRegOK(imsess)) {
    if (request.getParameter("cUser") != null) IfaceToolbox.loginAndRedirect(imsess, request.getRequestURI());
    else IfaceToolbox.printError(imsess, "Not registered.");
    return;
  }
  String fields = request.getParameter("cFields");
  Properties p = IfaceToolbox.processParameters(request, IMBaseFieldManager.DEFAULTFIELDMANAGER,
                                                fields == null ? new String[0] : fields.split("\\s*,\\s*"));
  StringBuilder sb = new StringBuilder();
  for (String f : p.stringPropertyNames()) sb.append(f).append('=').append(p.getProperty(f)).append('\n');
  IfaceToolbox.printResult(imsess, IfaceToolbox.createTmpFile(sb.toString(), "import"));
%>
