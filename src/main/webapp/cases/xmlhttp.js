// Refreshes the rows of the table every minute: the page is asked for them again
// (updateDataQuery: id_<row ID>=<row>) and each cell "c<row>_<column>" takes the content of the
// DIV of the same id in the answer.
function updateRows() {
  if (typeof updateDataQuery == "undefined") return;
  var x = new XMLHttpRequest();
  x.open("GET", location.pathname + "?cContext=" + pageContext + updateDataQuery, true);
  x.onreadystatechange = function() {
    if (x.readyState != 4 || x.status != 200) return;
    var answer = document.createElement("DIV");
    answer.innerHTML = x.responseText;
    var divs = answer.getElementsByTagName("DIV");
    for (var i = 0; i < divs.length; i++) {
      var cell = divs[i].id ? document.getElementById(divs[i].id) : null;
      if (cell) cell.innerHTML = divs[i].innerHTML;
    }
  };
  x.send(null);
}
setInterval(updateRows, 60000);
