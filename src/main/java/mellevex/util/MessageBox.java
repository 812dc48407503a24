package mellevex.util;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.jsp.JspWriter;

/**
 * Builds an HTML table holding a title, a message and a row of buttons.
 */
public class MessageBox
{
  String m_title;
  String m_width;

  StringBuffer m_text;
  Vector<Button> m_buttons;

  /**
   * Constructs an empty message box.
   * In order to add message and buttons
   * setMessage and addButton methods should
   * be called.
   *
   * @param title   message box title.
   * @param width   width of the message box in pixels or percents
   *
   */
  public MessageBox(final String title, final String width)
  {
    m_title = title;
    m_width = width;

    // The message stays null until setMessage is called, so it must be set before printing or the
    // box shows "null".
    m_text = null;
    m_buttons = new Vector<Button>();
  }

  /**
   * Set the message for the MessageBox.
   * <p>
   * This and all other methods should be called just before print().
   *
   * @param message  text for message box.
   **/
  public void setMessage(final String message)
  {
    m_text = new StringBuffer(message);
  }

  /**
   * Add a Button to the MessageBox.
   *
   * This and all other methods should be called just before print().
   *
   * @param button button to add
   *
   */
  public void addButton(final Button button)
  {
    m_buttons.add(button);
  }

  /**
   * Returns the message box title
   */
  public String getTitle() { return m_title; }


  /**
   * Takes a message box and displays it on screen
   *
   * @param out a JspWriter for printing
   *
   */
   public void print(JspWriter out) throws IOException
   {
     out.println(getPrintable());
   }


  /**
   * Returns string for printing the message box
   */
  public String getPrintable()
  {
    StringBuffer ret = new StringBuffer();

    ret.append("<TABLE border=1 cellpadding=0 cellspacing=0 width=\"").append(m_width)
       .append("\">\n").append(Helper.header3D(m_title)).append("<TR>\n");

    // The message text is appended as raw HTML without escaping, so markup inside it is rendered.
    ret.append("<TD class='BgLight deftd' align=\"center\">").append("<DIV class='MBoxContent'><H3>").append(m_text).append("</H3></DIV></TD></TR><TR>");

    ret.append("<TD class='BgShadow deftd' nowrap align=right><BR>");


    // Buttons appear right-aligned in the order they were added, each followed by two non-breaking
    // spaces.
    for (int i=0; i<m_buttons.size(); i++)
      ret.append(m_buttons.get(i).getPrintable()).append("&nbsp;&nbsp;\n");


    ret.append("</TD></TR><TR><TD class=FieldBlock></td></tr></table>");
    return ret.toString();
  }

}
