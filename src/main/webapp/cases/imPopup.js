// Scripts of the tabbed pages (TabToolbox.writeIMpopup puts this file into their head).

// Opens url in a popup window (name "" gives imw_popup).
function jsPopup(url, name, resizable, scrollbars) {
  var w = window.open(url, name ? name : "imw_popup", "width=640,height=480,resizable="
    + (resizable ? "yes" : "no") + ",scrollbars=" + (scrollbars ? "yes" : "no"));
  if (w) w.focus();
}

// The image buttons of mellevex.util.Button: /cases/art/<name>.gif; the name is the alternative
// text. extra goes into the image tag.
function getButton(name, extra) {
  document.write("<IMG SRC=\"/cases/art/" + name + ".gif\" BORDER=0 " + extra + " ALT=\"" + name + "\">");
}

// A submit button of a form drawn as the image of name (a and b are not used by these pages).
function getInputButton(name, a, b) {
  document.write("<INPUT TYPE=IMAGE SRC=\"/cases/art/" + name + ".gif\" ALT=\"" + name + "\">");
}
