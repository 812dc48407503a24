<%@ page contentType="text/html; charset=UTF-8" import="java.math.BigInteger, java.util.*, mellevex.exception.IMException, mellevex.imsession.IMSession, mellevex.imtables.IMBaseFieldManager, mellevex.jsputil.ReportToolbox, mellevex.layout.LayoutRoot, mellevex.layout.cache.LayoutCache, mellevex.layout.datasource.*, mellevex.layout.datasource.pointer.*, mellevex.layout.validator.*, mellevex.types.flag.IMTypeur, mellevex.util.Helper, mellevex.util.IMKey" %><%!
  /** The data of the record rec for the layout type (generic layouts select their own). */
  static LayoutDataSource open(IMSession s, LayoutRoot root, String rec) {
    String type = root.getLayoutType();
    if ("report".equals(type)) return new ReportDataSource(s, rec);
    if ("notify".equals(type)) return new NotifyDataSource(s, "", "", Collections.singletonList(rec), s.regRights);
    if ("generic".equals(type)) return new ContainerDataSource(s, root);
    DBLayoutDataSource lds = DBLayoutFactory.getDefaultDBLDS(s, type);
    lds.setRowID(rec);
    return lds;
  }

  /**
   * Saves the posted inputs (named by FieldInstancePointer) through applyFormData, table by table:
   * the changed fields, and the fields of a new row (no row ID), which gets the record's ID in the
   * main table of the layout type, and the fields joining it to the record in another table.
   */
  static String save(IMSession s, String type, String rec, Map<String, String[]> req) {
    Map<String, Map<String[], String[]>> byTable = new TreeMap<String, Map<String[], String[]>>();
    for (String p : req.keySet()) {
      FieldInstancePointer fi = FieldInstancePointer.decomposeFormInputName(p);
      if (fi == null) continue;
      String t = fi.m_source.m_stable, nv = req.get(p)[0], orig = "";
      if (fi.m_sRowID != null) {
        orig = new DBLayoutDataSource(s, null, t, null, fi.m_sRowID).getValue(new FieldPointer(t, fi.m_sfieldID), "");
        if (orig.equals(nv)) continue;
      }
      if (!byTable.containsKey(t)) byTable.put(t, new HashMap<String[], String[]>());
      byTable.get(t).put(new String[] {t, fi.m_sRowID, fi.m_sfieldID}, new String[] {orig, nv});
    }
    LayoutDescriptor ld = LayoutDescriptor.getLD4LayoutType(type);
    for (Map.Entry<String, Map<String[], String[]>> e : byTable.entrySet()) {
      String t = e.getKey();
      Map<String[], String[]> m = e.getValue();
      Set<String> newFields = new HashSet<String>();
      for (String[] k : m.keySet()) if (k[1] == null) newFields.add(k[2]);
      if (ld != null && !newFields.isEmpty()) {
        Map<String, String> links = new HashMap<String, String>();
        if (t.equals(ld.m_smainTable)) links.put(IMBaseFieldManager.staticGetIDField(t), rec);
        else {
          DBLayoutDataSource main = new DBLayoutDataSource(s, null, ld.m_smainTable, null, rec);
          for (String[] c : IMBaseFieldManager.getCommonFields(ld.m_smainTable, t))
            links.put(c[1], main.getValue(new FieldPointer(ld.m_smainTable, c[0]), ""));
        }
        for (Map.Entry<String, String> l : links.entrySet())
          if (!newFields.contains(l.getKey())) m.put(new String[] {t, null, l.getKey()}, new String[] {"", l.getValue()});
      }
      if (!new DBLayoutDataSource(s, null, t, null, null).applyFormData(m)) return "Saving " + t + " failed.";
    }
    return byTable.isEmpty() ? "Nothing changed." : "Saved.";
  }

  /** A new record or row ID: a UID made of a random UUID. */
  static String newID() {
    return "2.25." + new BigInteger(UUID.randomUUID().toString().replace("-", ""), 16);
  }
%><%
  // A layout (cLayout, under $LAYOUT_DIR) for the record cRec (or cStudy: the study of a report
  // layout; the row of a database layout; a new one in editonly without), in the mode cMode:
  // viewonly (default), editonly, printfriendly or batch approving. cOp (cField: the input it
  // concerns) is what a button or input posts: Save..., Add, Del, Upload (saves, then attaches the
  // file cUploadFile of the kind cUploadType to an order), SaveAndSchedule (saves: no scheduling
  // page), Approve, Unfinal, RemoveAddendum, Print, Refresh (typed values, unsaved), Back, Cancel,
  // Skip (next study of the worklist cContext), Dictation (in the viewer), Copy (the copy action),
  // NewPatient, NewReferrer, NewInsurer.
  IMSession imsess = new IMSession(request, response, out);
  imsess.setNonCacheable();
  if (!imsess.regOK()) return;
  imsess.createIMRequest(true);
  String name = request.getParameter("cLayout"), rec = request.getParameter("cRec"), mode = request.getParameter("cMode");
  String op = "POST".equals(request.getMethod()) ? request.getParameter("cOp") : null, field = request.getParameter("cField");
  String back = request.getParameter("cBack"), self = "/cases/layout.jsp?cLayout=" + Helper.URLEncode(name), go = null;
  if (rec == null) rec = request.getParameter("cStudy");
  if (op == null) op = "";
  if (op.equals("Print")) mode = "printfriendly";
  if (!Arrays.asList("editonly", "printfriendly", "batch approving").contains(mode)) mode = "viewonly";
  if (rec == null && "editonly".equals(mode)) rec = newID();
  if (back == null || !back.startsWith("/") || back.startsWith("//")) back = "/cases/index.jsp";
  LayoutRoot root;
  try {
    root = LayoutCache.getLayout(name);
  } catch (IMException e) {
    response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
    return;
  }
  String msg = null;
  FieldInstancePointer fi = FieldInstancePointer.decomposeFormInputName(field);
  LayoutDescriptor ld = LayoutDescriptor.getLD4LayoutType(root.getLayoutType());
  // The layout type's validator (LayoutRoot.createValidator) fills in the posted form; the
  // operations that save it (Save..., Add: with the new row, Del, Upload) store it only when the
  // validator finds no error (Save...: nor a mandatory input left empty).
  Validator validator = root.createValidator();
  root.setValidator(validator);
  LayoutDataSource lds = open(imsess, root, rec);
  validator.setDataSource(lds);
  Map<String, String[]> posted = new HashMap<String, String[]>(request.getParameterMap());
  if (op.equals("Add") && fi != null) posted.put(field, new String[] {newID()});
  boolean saving = op.startsWith("Save") || op.equals("Add") || op.equals("Del") || op.equals("Upload");
  if (validator instanceof DBValidator) {
    Map<FieldInstancePointer, String> form = new LinkedHashMap<FieldInstancePointer, String>();
    for (String p : posted.keySet()) {
      FieldInstancePointer t = FieldInstancePointer.decomposeFormInputName(p);
      if (t != null) form.put(t, posted.get(p)[0]);
    }
    form = ((DBValidator) validator).setForm(rec, form, op.equals("Refresh") ? "fieldChange" : op, field);
    for (Map.Entry<FieldInstancePointer, String> e : form.entrySet()) posted.put(e.getKey().composeFormInputName(), new String[] {e.getValue()});
    if (op.startsWith("Save")) root.checkMandatory(validator);
  }
  if (saving) validator.validate();
  if (saving && !validator.getErrors().isEmpty()) msg = "Not saved.";
  else if (saving) {
    msg = save(imsess, root.getLayoutType(), rec, posted);
    if (op.equals("Del") && fi != null && fi.m_sRowID != null) msg = new DBLayoutDataSource(imsess, null, fi.m_source.m_stable,
      null, null).deleteRecord(fi.m_source.m_stable, fi.m_sRowID) ? "Deleted." : "Deleting failed.";
    String id = newID();
    boolean saved = !msg.endsWith("failed.");
    if (saved && op.equals("Add")) msg = "Added.";
    Part file = saved && op.equals("Upload") && ld != null && String.valueOf(request.getContentType()).startsWith("multipart/form-data")
      ? request.getPart("cUploadFile") : null;
    if (file != null && file.getSubmittedFileName() != null && file.getSubmittedFileName().length() > 0) {
      String up = ReportToolbox.uploadAttachment(ld.m_smainTable, rec, id, request.getParameter("cUploadType"), file.getSubmittedFileName(), file.getInputStream());
      if (up != null) msg = up;
    }
    if (saved && op.equals("SaveAndCreateNew")) go = self + "&cMode=editonly";
    if (saved && op.equals("SaveAndCreateClone") && ld != null
        && new DBLayoutDataSource(imsess, null, ld.m_smainTable, null, null).cloneRecord(ld.m_smainTable, rec, id))
      go = self + "&cMode=editonly&cRec=" + id;
    if (saved && op.equals("SaveAndNewPatient")) go = "/cases/layout.jsp?cMode=editonly&cLayout=schPatient";
    if (saved && op.equals("SaveAndCreateOrder")) go = "/cases/layout.jsp?cMode=editonly&cLayout=schOrder";
    validator.setDataSource(lds = open(imsess, root, rec));
  }
  else if (op.equals("Approve") || op.equals("Unfinal") || op.equals("RemoveAddendum"))
    msg = ReportToolbox.changeInterpretation(imsess, op, rec, field);
  else if (op.equals("Back") || op.equals("Cancel")) go = back;
  else if (op.equals("Skip")) {
    String next = ReportToolbox.getNextStudy(imsess, rec);
    go = next == null ? back : self + "&cMode=" + mode + "&cStudy=" + Helper.URLEncode(next) + "&cContext="
      + Helper.URLEncode(request.getParameter("cContext")) + "&cBack=" + Helper.URLEncode(back);
  }
  else if (op.equals("Dictation"))
    go = "/cases/getpbs.jsp?cDictate=true&cGr=" + Helper.URLEncode(rec) + "&cKey=" + Helper.URLEncode(IMKey.genStudyKey(rec, imsess._sid));
  else if (op.equals("Copy")) go = "/cases/actions.jsp?cAction=Copy&cGr=" + Helper.URLEncode(rec);
  else if (Arrays.asList("NewPatient", "NewReferrer", "NewInsurer").contains(op))
    go = "/cases/layout.jsp?cMode=editonly&cLayout=sch" + op.substring(3);
  if (go != null) {
    response.sendRedirect(go);
    return;
  }
  // the report right lets the user redictate transcribed interpretations
  imsess.sessionVariables.setProperty("bApproveRight", String.valueOf(imsess.hasRight(IMTypeur.REPORT_RIGHT)));
  if (op.equals("Refresh") && lds instanceof DBLayoutDataSource) {
    DBLayoutDataSource db = (DBLayoutDataSource) lds;
    Properties typed = new Properties();
    for (String p : Collections.list(request.getParameterNames())) {
      FieldInstancePointer t = FieldInstancePointer.decomposeFormInputName(p);
      if (t != null && t.m_source.m_stable.equals(db.getMainTable())) typed.setProperty(t.m_sfieldID, request.getParameter(p));
    }
    db.setRow(rec, typed);
  }
  List<String> msgs = new ArrayList<String>(validator.getErrors());
  msgs.addAll(validator.getWarnings());
  if (msg != null) msgs.add(0, msg);
  boolean edit = "editonly".equals(mode);
  // the own form of a button (Redictate) may not sit in saveForm, where browsers drop it: in edit
  // mode it follows saveForm
  String html = root.getHtml("", mode, lds), forms = "", form = "(?s)<FORM .*?</FORM>\\s*";
  for (java.util.regex.Matcher f = java.util.regex.Pattern.compile(form).matcher(html); edit && f.find();) forms += f.group();
%><HTML><HEAD><TITLE><%= Helper.htmlEncode(name) %></TITLE>
<script language="JavaScript" src="/cases/imPopup.js"></script>
<script language="JavaScript" src="/cases/layout.js"></script>
<script language="JavaScript" src="/cases/inputs.js"></script>
</HEAD><BODY>
<% for (String m : msgs) { %><P CLASS=message><%= Helper.htmlEncode(m) %></P>
<% } if (!edit) out.print(html); %>
<FORM NAME="saveForm" METHOD=POST ENCTYPE="multipart/form-data" ACTION="/cases/layout.jsp">
<INPUT TYPE=hidden NAME=cLayout VALUE="<%= Helper.htmlEncode(name) %>">
<INPUT TYPE=hidden NAME=cRec VALUE="<%= Helper.htmlEncode(rec) %>">
<INPUT TYPE=hidden NAME=cMode VALUE="<%= Helper.htmlEncode(mode) %>">
<INPUT TYPE=hidden NAME=cStudy VALUE="<%= Helper.htmlEncode(rec) %>">
<INPUT TYPE=hidden NAME=cOp VALUE=""><INPUT TYPE=hidden NAME=cField VALUE="">
<% for (String p : new String[] {"cBack", "cContext"}) if (request.getParameter(p) != null) { %><INPUT TYPE=hidden NAME=<%= p %> VALUE="<%= Helper.htmlEncode(request.getParameter(p)) %>">
<% } %>
<% if (edit) out.print(html.replaceAll(form, "")); %>
</FORM>
<%= forms %></BODY></HTML>
