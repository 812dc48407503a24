<%@ page contentType="text/html; charset=UTF-8" import="java.util.Properties, mellevex.imsession.IMSession, mellevex.http.tabs.TabBean, mellevex.jsputil.Splitter, mellevex.jsputil.TabToolbox, mellevex.exception.IMGeneralException, mellevex.util.Helper" %><%
  // The split wizard of the study cStudy (mellevex.jsputil.Splitter): cOp Save keeps the form's
  // assignments, Clear drops them, Confirm shows the plan, Split starts the split and Refresh goes
  // back to editing. A locked study is not shown.
  IMSession imsess = new IMSession(request, response, out);
  imsess.setNonCacheable();
  if (!imsess.regOK()) return;
  imsess.createIMRequest(false);
  if (imsess.sessionStuff.get("tabbean") == null) imsess.sessionStuff.put("tabbean", new TabBean());
  TabToolbox.writeHeader(imsess, "Work List");
  Splitter sp = new Splitter(request, "Work List");
  String study = Helper.htmlEncode(sp.getStudy()), back = sp.getBack() == null ? "/cases/index.jsp" : sp.getBack();
  Properties lock = sp.isStudyLocked(imsess);
  if (lock != null) {
    out.println("<H3>" + (lock.getProperty("NotOwner") != null ? "The study belongs to another server."
      : "The study is locked by " + Helper.htmlEncode(lock.getProperty("Owner")) + ".") + "</H3></BODY></HTML>");
    return;
  }
  sp.save();
  sp.load();
  if ("Split".equals(request.getParameter("cOp"))) {
    try {
      sp.doSplit(imsess);
      out.println("<H3>The study " + study + " is being split: the new studies appear on the worklist.</H3>");
    } catch (IMGeneralException e) {
      out.println("<H3>" + Helper.htmlEncode(e.getTitle()) + "</H3>" + Helper.htmlEncode(e.getMessage()));
    }
    out.println("<P><A HREF=\"" + Helper.htmlEncode(back) + "\">Back</A></BODY></HTML>");
    return;
  }
  sp.checkSplit();
  sp.printJSFunction(imsess);
%><SCRIPT LANGUAGE="JavaScript">
  function FullWindow_(f, frame) { window.open("frame.jsp?f=<%= study %>/" + f + "_" + frame + ".jpg"); }
  function doSubmit(form, op) { form.cOp.value = op; form.submit(); }
  function getButton(name, x) { document.write(name.indexOf(".d") > 0 ? "<S>" + name.substring(0, name.length - 2) + "</S> " : "[" + name + "] "); }
</SCRIPT>
<FORM NAME="splitform" METHOD=POST ACTION="/cases/split.jsp">
<INPUT TYPE=HIDDEN NAME="cOp" VALUE=""><INPUT TYPE=HIDDEN NAME="cStudy" VALUE="<%= study %>"><INPUT TYPE=HIDDEN NAME="cBack" VALUE="<%= Helper.htmlEncode(back) %>">
<% if ("Confirm".equals(request.getParameter("cOp")) && "true".equals(request.getParameter("cDelReports"))) { %><INPUT TYPE=HIDDEN NAME="cDelReports" VALUE="true"><% } %>
<%
  sp.printHeaderTable(imsess, "BgShadow");
  sp.display(out);
%>
</FORM>
</BODY></HTML>
