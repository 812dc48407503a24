<%@ page contentType="text/plain; charset=UTF-8" import="mellevex.imsession.IMEnv, mellevex.imsession.IMSession, mellevex.jsputil.DicomToolbox, mellevex.jsputil.IfaceToolbox, mellevex.jsputil.TabToolbox, mellevex.exception.IMException, mellevex.types.flag.IMTypeur, mellevex.util.Helper, mellevex.util.MultipartRequest" %><%
  // Device administration for machines (the admin right is needed). The caller is let in by an
  // IP rule (IfaceToolbox.isRegOK) or a login; cUser and cPasswd log in first. p_op: add
  // (DicomToolbox.addDeviceIface), edit (editDeviceIface), wfRep / wfOrd (ifaceProcessWFTable:
  // <event><source>X<target>=true|false), flow (setMessageFlowFlag of p_event, p_source,
  // p_target, p_on=true|false); no p_op only checks the login. The restarts that a change
  // needs are done. The answer: #RESULT: OK, or #RESULT: FAILED and #ERROR: the reason.
  IMSession imsess = new IMSession(request, response, out);
  if (!IfaceToolbox.isRegOK(imsess)) {
    if (request.getParameter("cUser") != null) IfaceToolbox.loginAndRedirect(imsess, request.getRequestURI());
    else IfaceToolbox.printError(imsess, "Not registered.");
    return;
  }
  try {
    if (!imsess.hasRight(IMTypeur.ADMIN_RIGHT)) throw new IMException("The admin right is needed.");
    TabToolbox.checkLicense(imsess);
    MultipartRequest mr = new MultipartRequest(request);
    String op = mr.getParameter("p_op");
    int todo = 0;
    char flow = 0;
    if ("add".equals(op)) todo = DicomToolbox.addDeviceIface(imsess, mr);
    else if ("edit".equals(op)) todo = DicomToolbox.editDeviceIface(imsess, mr);
    else if ("wfRep".equals(op) || "wfOrd".equals(op)) {
      flow = "wfRep".equals(op) ? DicomToolbox.REPORT : DicomToolbox.ORDER;
      todo = DicomToolbox.ifaceProcessWFTable(flow, imsess);
    } else if ("flow".equals(op)) {
      flow = DicomToolbox.setMessageFlowFlag(mr.getParameter("p_event"), mr.getParameter("p_source"),
                                             mr.getParameter("p_target"), "true".equals(mr.getParameter("p_on"))).charAt(0);
      todo = DicomToolbox.HL7RESTART;
    } else if (op != null) throw new IMException("Unknown p_op " + op);
    if (flow != 0) Helper.writeTextFile(IMEnv.getEnv(flow == DicomToolbox.REPORT ? "IFACE_REPORT_CONFIG_FILE" : "IFACE_ORDER_CONFIG_FILE"),
                                        DicomToolbox.getIfaceConfig(flow));
    DicomToolbox.doTasks(imsess, todo);
    IfaceToolbox.printOK(imsess);
  } catch (IMException e) {
    IfaceToolbox.printError(imsess, e.getMessage().trim());
  }
%>
