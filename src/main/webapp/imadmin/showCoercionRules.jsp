<%@ page contentType="text/html; charset=UTF-8" import="mellevex.imsession.IMSession, mellevex.jsputil.DicomToolbox, mellevex.jsputil.StyleToolbox" %><%
  // The syntax of the coercion rules (mellevex.util.Coercion checks it): a popup of dicom.jsp.
  IMSession imsess = new IMSession(request, response, out);
  imsess.setNonCacheable();
  if (!imsess.regOK()) return;
  StringBuffer sb = new StringBuffer();
  DicomToolbox.appendRules(sb, "Rules (one per line; lines starting with # are comments)", new String[][] {
    { "(gggg,eeee) = term [+ term]...", "sets the element to the terms joined" },
    { "delete (gggg,eeee)", "removes the element" },
    { "if term == term then rule", "applies the rule only when the terms are equal (!= : when they differ)" } });
  DicomToolbox.appendRules(sb, "Terms", new String[][] {
    { "(gggg,eeee)", "the value of the element as received" },
    { "\"text\"", "the text; \\\" and \\\\ stand for \" and \\" } });
  DicomToolbox.appendRules(sb, "Examples", new String[][] {
    { "(0008,0080) = \"Main Clinic\"", "" },
    { "(0010,0020) = \"EXT-\" + (0010,0020)", "" },
    { "if (0008,0060) == \"OT\" then delete (0008,1030)", "" } });
%><HTML><HEAD><TITLE>Coercion rules</TITLE><%= StyleToolbox.getStylePart(imsess, "main") %></HEAD><BODY>
<%= sb %>
</BODY></HTML>
