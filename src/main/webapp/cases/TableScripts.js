// Scripts of the table pages (mellevex.tables.Table): the size ratio of the pop-ups, the
// context of the page's state (the page sets pageContext before the table's scripts) and the
// report links.
var ratio = 1;
var pageContext = pageContext || "";

// Goes to url with the parameters that lead back to this page.
function redirPage_b(url) {
  location.href = url + backParam;
}
