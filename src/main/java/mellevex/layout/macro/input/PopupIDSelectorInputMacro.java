package mellevex.layout.macro.input;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

import java.util.List;

/**
 * A foreign ID (see ForeignIDInputMacro) chosen in a popup list instead of a select: the form
 * shows the chosen record's display text and a button that opens the list of the foreign records
 * (chooseID of /cases/inputs.js); the choice goes into the hidden input of the field. "adjust"
 * and "query" are not used here.
 */
public class PopupIDSelectorInputMacro extends ForeignIDInputMacro {

  public PopupIDSelectorInputMacro(LayoutPart part) {
    super(part);
  }

  @Override
  public String getHtml(String indent, String displayMode, LayoutDataSource dsl, String trStyle) {
    // Outside edit-only mode, or when the field is not editable here, the parent's select or text
    // is shown.
    if (!displayMode.equals("editonly") || !dsl.isEditable(getFieldPointer()))
      return super.getHtml(indent, displayMode, dsl, trStyle);
    String val = getValue(dsl);
    String name = dsl.getFormInputName(getFieldPointer());
    String n = Helper.htmlEncode(name);
    // This text is kept when the value is null or not among the listed records.
    String shown = "---";
    // The hidden SELECT holds the choices for the popup. It has no name, so it is never posted.
    StringBuffer list = new StringBuffer("<SELECT id=\"" + n + "_list\" style=\"display:none\">");
    List<String[]> dispVals = getAllDispVals(val, (DBLayoutDataSource) dsl);
    for (String[] v : dispVals) {
      if (v[0].equals(val)) shown = v[1];
      list.append("<OPTION value=\"" + Helper.htmlEncode(v[0]) + "\">" + Helper.htmlEncode(v[1]));
    }
    list.append("</SELECT>");
    // m_bshouldRefresh is written into the call as true or false, telling chooseID whether to
    // refresh the form.
    return "<table cellpadding=0 cellspacing=0><tr><td>"
      + "<INPUT type=hidden name=\"" + n + "\" value=\"" + Helper.htmlEncode(val) + "\">" + list
      + "<SPAN id=\"" + n + "_text\">" + Helper.htmlEncode(shown) + "</SPAN>&nbsp;"
      + "<INPUT type=button value=\"...\" title=\"Choose " + Helper.htmlEncode(getFieldName())
      + "\" onClick=\"chooseID('" + n + "', " + m_bshouldRefresh + ")\"></td>"
      + checkForAddNew(displayMode, dsl, name) + "</tr></table>";
  }
}
