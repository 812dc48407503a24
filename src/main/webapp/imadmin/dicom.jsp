<%@ page contentType="text/html; charset=UTF-8" import="java.sql.*, mellevex.imsession.IMEnv, mellevex.imsession.IMSession, mellevex.http.tabs.TabBean, mellevex.jsputil.DicomToolbox, mellevex.jsputil.TabToolbox, mellevex.exception.IMGeneralException, mellevex.types.flag.IMTypeur, mellevex.util.Helper, mellevex.util.MultipartRequest" %><%
  // DICOM and HL7 devices (admins only). A POST does p_op: add (p_id, p_host, p_port, p_type,
  // p_protocol), edit (the multipart dcmForm of device p_id), remove (p_id), wfRep / wfOrd (the
  // workflow matrices, Support right), CoercionSavepre / CoercionSavepost (the global coercion rules), printer
  // (cPrinter into printer.cfg) or todo (the confirmed tasks p_todo_<bit>). The tasks that a
  // change needs are offered for confirmation. cDevice picks the device whose form is shown.
  IMSession imsess = new IMSession(request, response, out);
  imsess.setNonCacheable();
  if (!imsess.regOK()) return;
  imsess.createIMRequest(false);
  if (!imsess.hasRight(IMTypeur.ADMIN_RIGHT)) { response.sendError(HttpServletResponse.SC_FORBIDDEN); return; }
  TabToolbox.checkLicense(imsess);
  if (imsess.sessionStuff.get("tabbean") == null) imsess.sessionStuff.put("tabbean", new TabBean());
  TabToolbox.writeHeader(imsess, "Admin");
  MultipartRequest mr = new MultipartRequest(request);
  String op = "POST".equals(request.getMethod()) ? mr.getParameter("p_op") : null;
  String device = mr.getParameter(op == null ? "cDevice" : "p_id");
  int todo = 0;
%><SCRIPT>
function doSubmit(f, op) {
  f.p_op.value = op;
  if (f.sopClasses && !f.sopClasses.value) {
    var o = f.deviceSOP.options, a = [];
    for (var i = 0; i < o.length; i++) a.push(o[i].text);
    f.sopClasses.value = a.join('\n');
  }
  f.submit();
}
function previewIPs(t) { alert('LAN-accessible IP addresses:\n' + t); }
function openSopClassEditWindow(id) {
  var t = prompt('Storage SOP classes of ' + id + ' (UIDs separated by spaces)', '');
  if (t != null) { document.dcmForm.sopClasses.value = t.split(/\s+/).join('\n'); document.dcmForm.sopCB.checked = true; }
}
</SCRIPT><%
  try {
    if ("add".equals(op)) {
      DicomToolbox.addDevice(imsess, device, mr.getParameter("p_host"), mr.getParameter("p_port"),
                             mr.getParameter("p_type"), mr.getParameter("p_protocol"));
    } else if ("edit".equals(op)) {
      todo = DicomToolbox.editDevice(imsess, mr);
    } else if ("remove".equals(op)) {
      DicomToolbox.removeDevice(device);
      device = null;
    } else if ("wfRep".equals(op) || "wfOrd".equals(op)) {
      if (!imsess.hasRight(IMTypeur.SUPPORT_RIGHT))
        throw new IMGeneralException("Only a user with the Support right edits the workflow.", "imadmin/dicom.jsp", "Workflow Error", null);
      char t = "wfRep".equals(op) ? DicomToolbox.REPORT : DicomToolbox.ORDER;
      DicomToolbox.processWFTable(t, imsess);
      Helper.writeTextFile(IMEnv.getEnv(t == DicomToolbox.REPORT ? "IFACE_REPORT_CONFIG_FILE" : "IFACE_ORDER_CONFIG_FILE"),
                           DicomToolbox.getIfaceConfig(t));
      todo = DicomToolbox.HL7RESTART;
    } else if (op != null && op.startsWith("CoercionSave")) {
      String type = op.substring(12);
      todo = DicomToolbox.writeMappingGlobal(type, mr.getParameter("content"), "pre".equals(type) ? "Preceding" : "Trailing", imsess);
    } else if ("printer".equals(op)) {
      DicomToolbox.setDicomPrinterCfg(mr.getParameter("cPrinter"));
    } else if ("todo".equals(op)) {
      for (int bit = 1; bit <= DicomToolbox.CHANGECOERCION; bit <<= 1)
        if (mr.getParameter("p_todo_" + bit) != null) todo |= bit;
      DicomToolbox.doTasks(imsess, todo);
      todo = 0;
%><P>Tasks done.</P><%
    }
  } catch (IMGeneralException e) {
%><P CLASS=error><B><%= Helper.htmlEncode(e.getTitle()) %></B>: <%= e.getMessage() %></P><%
  }
  if (todo != 0) out.print(DicomToolbox.getTodoConfirmForm(imsess, todo));
%>
<H3>Devices</H3>
<TABLE BORDER=1>
<TR><TH>ID</TH><TH>Type</TH><TH>Host</TH><TH>Port</TH><TH>AE title</TH><TH></TH></TR><%
  String[] sel = null;
  Statement st = IMEnv.getDB().createStatement();
  ResultSet rs = st.executeQuery("SELECT ID, TYPE, HOSTNAME, PORT, PROTOCOL, AE, APPLICID, FACILITYID FROM "
                                 + IMEnv.getEnv("TARGETTBL") + " ORDER BY ID");
  while (rs.next()) {
    String id = rs.getString("ID");
    if (id.equals(device)) sel = new String[] { rs.getString("TYPE"), rs.getString("HOSTNAME"), rs.getString("PORT"),
      rs.getString("PROTOCOL"), rs.getString("AE"), rs.getString("APPLICID"), rs.getString("FACILITYID") };
%><TR><TD><A HREF="/imadmin/dicom.jsp?cDevice=<%= Helper.URLEncode(id) %>"><%= Helper.htmlEncode(id) %></A></TD>
<TD><%= rs.getString("TYPE") %></TD><TD><%= Helper.htmlEncode(rs.getString("HOSTNAME")) %></TD><TD><%= rs.getString("PORT") %></TD>
<TD><%= Helper.htmlEncode(rs.getString("AE")) %></TD>
<TD><FORM METHOD=POST ACTION="/imadmin/dicom.jsp"><INPUT TYPE=HIDDEN NAME=p_op VALUE=remove><INPUT TYPE=HIDDEN NAME=p_id VALUE="<%= Helper.htmlEncode(id) %>"><INPUT TYPE=SUBMIT VALUE=Remove></FORM></TD></TR><%
  }
  st.close();
%></TABLE>
<FORM METHOD=POST ACTION="/imadmin/dicom.jsp"><INPUT TYPE=HIDDEN NAME=p_op VALUE=add>
ID <INPUT NAME=p_id SIZE=16> Host <INPUT NAME=p_host> Port <INPUT NAME=p_port SIZE=5>
<SELECT NAME=p_type><% for (String t : DicomToolbox.DEVICETYPES) { %><OPTION VALUE="<%= t.charAt(0) %>"><%= t %><% } %></SELECT>
<SELECT NAME=p_protocol><OPTION VALUE=T>TCP<OPTION VALUE=S>SSL</SELECT> <INPUT TYPE=SUBMIT VALUE=Add></FORM>
<%
  if (sel != null) {
    String type = sel[0];
    boolean dicom = "DPC".indexOf(type) >= 0;
%><H3>Device <%= Helper.htmlEncode(device) %></H3>
<FORM NAME=dcmForm METHOD=POST ENCTYPE="multipart/form-data" ACTION="/imadmin/dicom.jsp?cDevice=<%= Helper.URLEncode(device) %>">
<INPUT TYPE=HIDDEN NAME=p_op VALUE=edit><INPUT TYPE=HIDDEN NAME=p_id VALUE="<%= Helper.htmlEncode(device) %>">
Host <INPUT NAME=p_host VALUE="<%= Helper.htmlEncode(sel[1]) %>"> Port <INPUT NAME=p_port SIZE=5 VALUE="<%= sel[2] %>">
<SELECT NAME=p_protocol><OPTION VALUE=T>TCP<OPTION VALUE=S<%= "S".equals(sel[3]) ? " SELECTED" : "" %>>SSL</SELECT>
<TABLE BORDER=1><%
    if ("H".equals(type)) {
%><TR><TH>VMD</TH><TH>ID</TH><TH>Ack</TH><% for (String m : DicomToolbox.MESSAGECODES) { %><TH><%= m %></TH><% } %><TH>Application</TH><TH>Facility</TH></TR>
<%= DicomToolbox.rowHL7Table(device, sel[5], sel[6]) %><%
    } else if (dicom) {
%><TR><TH>ID</TH><% for (String s : DicomToolbox.SERVICECODES) { %><TH><%= s %></TH><%= " UnEd StrP QR_P MWLP RM_P ComU MPPS ".indexOf(" " + s + " ") >= 0 ? "<TH></TH>" : "" %><% } %><TH>AE title</TH></TR>
<%= DicomToolbox.rowServTable(device, sel[4], false, type.charAt(0), true, "PC".indexOf(type) >= 0 && !imsess.hasRight("@")) %><%
    } else {
%><TR><TH>AE title</TH><TD><INPUT NAME="__AET<%= Helper.htmlEncode(device) %>" VALUE="<%= Helper.htmlEncode(sel[4]) %>" SIZE=16 MAXLENGTH=16></TD></TR><%
    }
%></TABLE><%
    if (dicom) {
      DicomToolbox.printAdditionalDicomSettingsTable(imsess, device);
      out.print(DicomToolbox.getMappingForm(imsess, sel[4], "dcmForm"));
      if ("C".equals(type)) out.print(DicomToolbox.getChildLocalIPsForm(imsess, device, sel[1]));
    }
%><INPUT TYPE=BUTTON VALUE=Save onClick="doSubmit(this.form, 'edit')"></FORM><%
    if ("H".equals(type)) out.print(DicomToolbox.checkServiceBoxesIn(true, device));
  }
%>
<%= DicomToolbox.getReportWorkflowForm(imsess) %>
<%= DicomToolbox.getOrderWorkflowForm(imsess) %>
<FORM NAME=cPre METHOD=POST ACTION="/imadmin/dicom.jsp"><INPUT TYPE=HIDDEN NAME=p_op><%= DicomToolbox.getMappingForm(imsess, "pre", "cPre", true) %></FORM>
<FORM NAME=cPost METHOD=POST ACTION="/imadmin/dicom.jsp"><INPUT TYPE=HIDDEN NAME=p_op><%= DicomToolbox.getMappingForm(imsess, "post", "cPost", true) %></FORM>
<FORM METHOD=POST ACTION="/imadmin/dicom.jsp"><INPUT TYPE=HIDDEN NAME=p_op VALUE=printer>
DICOM printers (printer.cfg)<BR><TEXTAREA NAME=cPrinter COLS=60 ROWS=5><%
  String printers = Helper.readTextFile(IMEnv.getEnv("DCMTK_VAR") + "/printer.cfg");
%><%= Helper.htmlEncode(printers == null ? "" : printers) %></TEXTAREA> <INPUT TYPE=SUBMIT VALUE=Save></FORM>
</BODY></HTML>
