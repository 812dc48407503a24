// Scripts of the layout forms (mellevex.layout): submitting the form with an operation, and the
// collapsable groups of mellevex.layout.AreaGroup (link <id>_lnk, content row <id>_tr, state in
// the hidden input stateCollapsed_<id>).

// Submits the form with the operation cOp (added to a form that has no such input).
function doSubmit(form, op) {
  if (!form.cOp) {
    var i = document.createElement("input");
    i.type = "hidden";
    i.name = "cOp";
    form.appendChild(i);
  }
  form.cOp.value = op;
  form.submit();
}

// Submits op naming the input it concerns (cField).
function doSubmitWithFieldName(form, op, field) {
  form.cField.value = field;
  doSubmit(form, op);
}

function setCollapsed(id, collapsed, save) {
  var tr = document.getElementById(id + "_tr"), lnk = document.getElementById(id + "_lnk");
  var state = document.getElementById("stateCollapsed_" + id);
  if (tr) tr.style.display = collapsed ? "none" : "";
  if (lnk) lnk.innerHTML = collapsed ? "[+]" : "[-]";
  if (state && save) state.value = collapsed ? "true" : "false";
}

function collapse(id, save) { setCollapsed(id, true, save); }

function showCollapsed(id, save) { setCollapsed(id, false, save); }

// The link of a collapsable group: opens a collapsed group, collapses an open one.
function hideCollapsable(id) {
  var tr = document.getElementById(id + "_tr");
  setCollapsed(id, !tr || tr.style.display != "none", true);
}
