<%@ page contentType="text/html; charset=UTF-8" import="java.util.Arrays, mellevex.imsession.IMSession, mellevex.http.tabs.TabBean, mellevex.jsputil.TabToolbox, mellevex.util.*" %><%
  // System messages (admins only). cOp: new / edit (the form of IMMessage), view (its quick view),
  // and by POST save (the form's result; cNew marks a new message), rename (to cNewName) and
  // delete; cMessage names the message. Anything else lists the messages.
  IMSession imsess = new IMSession(request, response, out);
  imsess.setNonCacheable();
  if (!imsess.regOK()) return;
  imsess.createIMRequest(true);
  if (!imsess.hasRight("A")) { response.sendError(HttpServletResponse.SC_FORBIDDEN); return; }
  String op = imsess.imRequest.getVal("cOp", "");
  String name = imsess.imRequest.getVal("save".equals(op) ? IMMessage.MESSAGENAME : "cMessage", "");
  String newName = imsess.imRequest.getVal("cNewName", "");
  boolean post = "POST".equals(request.getMethod());
  boolean named = Arrays.asList("edit", "view", "save", "rename", "delete").contains(op);
  String error = null;
  if (named && (name.length() == 0 || !IMMessage.isMessageNameValid(name))) {
    error = "Invalid message name: " + Helper.htmlEncode(name);
  } else if (named && !op.equals("save") && !IMMessage.exists(name)) {
    error = "No message " + Helper.htmlEncode(name);
  }
  if (error == null && post) {
    if (op.equals("save")) {
      if (imsess.imRequest.exist("cNew") && IMMessage.exists(name)) {
        error = "The message " + Helper.htmlEncode(name) + " exists already.";
      } else {
        IMMessage msg = new IMMessage();
        msg.parseEditResult(imsess.imRequest);
        msg.save();
      }
    } else if (op.equals("rename")) {
      if (newName.length() == 0 || !IMMessage.isMessageNameValid(newName) || IMMessage.exists(newName)) {
        error = "Invalid or used name: " + Helper.htmlEncode(newName);
      } else {
        IMMessage.rename(name, newName);
      }
    } else if (op.equals("delete")) {
      IMMessage.delete(name);
    }
  }
  if (imsess.sessionStuff.get("tabbean") == null) imsess.sessionStuff.put("tabbean", new TabBean());
  TabToolbox.writeHeader(imsess, "Admin");
%>
<SCRIPT language="JavaScript">
function doPreview() {
  var w = window.open("", "imw_preview", "width=640,height=480,resizable=yes,scrollbars=yes");
  w.document.write(document.forms["msgform"].elements["<%= IMMessage.CONTENT %>"].value);
  w.document.close();
}
</SCRIPT>
<%
  if (error != null) {
    MessageBox box = new MessageBox("Error", "50%");
    box.setMessage(error);
    box.addButton(new Button("javascript:history.back()", "Back", "Back", true));
    box.print(out);
  } else if (op.equals("new") || op.equals("edit")) {
%><FORM NAME="msgform" METHOD=POST ACTION="/imadmin/messages.jsp"><INPUT TYPE=HIDDEN NAME="cOp" VALUE="save">
<%= op.equals("new") ? "<INPUT TYPE=HIDDEN NAME=\"cNew\" VALUE=\"true\">" : "" %>
<%= op.equals("new") ? new IMMessage().getEditForm(imsess, imsess.regID) : new IMMessage(name).getEditForm(imsess, null) %>
</FORM><%
  } else if (op.equals("view")) {
    out.println(new IMMessage(name).generateQuickView(imsess));
  } else {
%><TABLE BORDER=1 CELLSPACING=0>
<%= Helper.header3D("Message,Creator,Shown until,,,") %><%
    String[] files = IMMessage.listMessageFiles();
    Arrays.sort(files);
    for (String f : files) {
      String n = f.substring(0, f.length() - 4);
      IMMessage msg = new IMMessage(n);
      String q = "/imadmin/messages.jsp?cMessage=" + Helper.URLEncode(n) + "&cOp=";
%><TR><TD><%= Helper.htmlEncode(n) %></TD><TD><%= Helper.htmlEncode(msg.getCreator()) %></TD>
<TD><%= Helper.longToDateTimeSeparated(msg.getDeadline()) %></TD>
<TD><A HREF="<%= q %>view">View</A> <A HREF="<%= q %>edit">Edit</A></TD>
<TD><FORM METHOD=POST ACTION="/imadmin/messages.jsp"><INPUT TYPE=HIDDEN NAME="cOp" VALUE="rename"><INPUT TYPE=HIDDEN NAME="cMessage" VALUE="<%= Helper.htmlEncode(n) %>"><INPUT NAME="cNewName" SIZE=12><INPUT TYPE=SUBMIT VALUE="Rename"></FORM></TD>
<TD><FORM METHOD=POST ACTION="/imadmin/messages.jsp"><INPUT TYPE=HIDDEN NAME="cOp" VALUE="delete"><INPUT TYPE=HIDDEN NAME="cMessage" VALUE="<%= Helper.htmlEncode(n) %>"><INPUT TYPE=SUBMIT VALUE="Delete"></FORM></TD></TR>
<%
    }
%></TABLE>
<P><A HREF="/imadmin/messages.jsp?cOp=new">New message</A></P><%
  }
%>
</BODY></HTML>
