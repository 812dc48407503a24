<%@ page contentType="text/html; charset=UTF-8" isErrorPage="true" import="javax.servlet.ServletException, mellevex.jsputil.TabToolbox, mellevex.util.Button, mellevex.util.Helper, mellevex.util.MessageBox" %><%
  // The answer to a page whose context (cContext) is missing or expired, instead of a stack
  // trace: web.xml sends the IMContextException of IMRequest.checkContext here.
  Throwable t = exception;
  while (t instanceof ServletException && ((ServletException) t).getRootCause() != null) t = ((ServletException) t).getRootCause();
  response.setStatus(HttpServletResponse.SC_OK);
  MessageBox box = new MessageBox("Error", "50%");
  box.setMessage(Helper.htmlEncode(t.getMessage()));
  box.addButton(new Button("/cases/index.jsp", "Work List", "Work List", true));
%><HTML><HEAD><TITLE>Error</TITLE><% TabToolbox.writeIMpopup(out); %></HEAD><BODY>
<%= box.getPrintable() %>
</BODY></HTML>
