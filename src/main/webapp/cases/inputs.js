// Scripts of the input and counter macros of the layout forms (mellevex.layout.macro.input and
// .counter); each input posts the form input named by the data source with the value to store.

// The value of the select of the name (ForeignIDInputMacro).
function getValue_selectQE(name) {
  var s = document.getElementsByName(name)[0];
  return s ? s.value : "";
}

// Removes the empty first line "---" of the select of the name, once a value is chosen.
function removeEmptyLine(name) {
  var s = document.getElementsByName(name)[0];
  if (s && s.options.length > 0 && s.options[0].value == "" && s.value != "") s.remove(0);
}

// Submits the form with the operation op (a foreign ID with "refresh"), naming the changed input.
function refresh(form, input, op) {
  doSubmitWithFieldName(form, op, input.name);
}

// Fills the inputs of the adjust fields from the record chosen in a foreign ID: query asks
// /cases/fieldvalues.jsp for the values ("<input name>=<URL-encoded value>" lines).
function updateOtherFields(value, query) {
  var x = new XMLHttpRequest();
  x.open("GET", "/cases/fieldvalues.jsp?" + query + encodeURIComponent(value), false);
  x.send(null);
  if (x.status != 200) return;
  var lines = x.responseText.split("\n");
  for (var i = 0; i < lines.length; i++) {
    var p = lines[i].indexOf("=");
    if (p < 0) continue;
    var inputs = document.getElementsByName(lines[i].substring(0, p));
    var v = decodeURIComponent(lines[i].substring(p + 1).replace(/\+/g, " "));
    for (var j = 0; j < inputs.length; j++) inputs[j].value = v;
  }
}

// Puts the date box <name>_d and the time box <name>_t into the input of the name as
// YYYYMMDD, HHMMSS or YYYYMMDD_HHMMSS (DateTimeInputMacro).
function setDateTime(name) {
  var d = document.getElementById(name + "_d"), t = document.getElementById(name + "_t");
  var dv = d ? d.value.replace(/-/g, "") : "", tv = t ? t.value.replace(/:/g, "") : "";
  if (tv.length == 4) tv += "00";
  document.getElementsByName(name)[0].value = !d ? tv : !t || dv == "" ? dv : dv + "_" + (tv || "000000");
}

// Adds the text of the box as a new note to the old notes, into the input of the name
// (NoteInputMacro).
function addNote(box, name) {
  var old = box.getAttribute("data-notes");
  document.getElementsByName(name)[0].value = box.value == "" ? old
    : (old == "" ? "" : old + "\n") + box.getAttribute("data-stamp") + box.value;
}

// Counts the characters (or words) of the input of the name as the user types, into the element
// before the calling script (CharCounterMacro, WordCounterMacro).
function countText(name, words) {
  var out = document.currentScript.previousSibling;
  window.addEventListener("load", function() {
    var f = document.getElementById(name) || document.getElementsByName(name)[0];
    if (!f) return;
    var update = function() {
      var t = f.value.replace(/^\s+|\s+$/g, "");
      out.innerHTML = !words ? f.value.length : t == "" ? 0 : t.split(/\s+/).length;
    };
    f.addEventListener("input", update);
    update();
  });
}

// Opens the list of the records of the hidden select <name>_list in a popup; the one clicked goes
// into the input of the name and its text into <name>_text (PopupIDSelectorInputMacro).
function chooseID(name, refreshForm) {
  var list = document.getElementById(name + "_list");
  var w = window.open("", "imw_choose", "width=400,height=480,resizable=yes,scrollbars=yes");
  if (!w) return;
  var d = w.document;
  d.body.innerHTML = "";
  var ul = d.createElement("UL");
  for (var i = 0; i < list.options.length; i++) {
    var a = d.createElement("A");
    a.href = "#";
    a.textContent = list.options[i].text;
    a.onclick = (function(o) {
      return function() {
        document.getElementsByName(name)[0].value = o.value;
        document.getElementById(name + "_text").textContent = o.text;
        w.close();
        if (refreshForm) doSubmit(document.saveForm, "Refresh");
        return false;
      };
    })(list.options[i]);
    var li = d.createElement("LI");
    li.appendChild(a);
    ul.appendChild(li);
  }
  d.body.appendChild(ul);
  w.focus();
}
