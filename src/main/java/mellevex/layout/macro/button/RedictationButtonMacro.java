/*
 * Renders a redictate button for one record. It appears only when the record's status is
 * TRANSCRIBED and the session both has 82 in regRights and holds a bApproveRight session variable
 * of true. The output is a hidden POST form to /cases/redictate.jsp carrying the record's sopiuid
 * and typeid, followed by a link wrapping a script button that submits that form. In batch
 * approving mode the button is further limited to the record matching a non-empty cIntID request
 * parameter, and the form also carries the request context. A shared static counter suffixes each
 * form name so that each button submits its own form.
 */
package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.jsputil.ReportToolbox;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Button;

public class RedictationButtonMacro extends ButtonMacro
{
    /**
     * Pointers into the addendum source: sopiuid and typeid are posted with the form, intid
     * filters batch mode, and statid decides whether anything is rendered.
     */
    private static final FieldPointer SOPIUID = new FieldPointer("addendum", "sopiuid");
    private static final FieldPointer INTID = new FieldPointer("addendum", "intid");
    private static final FieldPointer TYPEID = new FieldPointer("addendum", "typeid");
    private static final FieldPointer STATID = new FieldPointer("addendum", "statid");

    public RedictationButtonMacro(final LayoutPart parent)
    {
        super(parent);
    }

    // Used to give each generated form a unique name.
    private static int counter = 0;

    /**
     * Pre-increments, so the first suffix is 1; the counter is static and so shared by every
     * instance, giving distinct form names across buttons rendered in one page.
     */
    private static int getCounter()
    {
        try
        {
            counter++;
        }
        catch (Throwable throwable)
        {
            counter = 0;
        }
        return counter;
    }

    /**
     * Escapes the five HTML-special characters so field values cannot break out of a quoted
     * attribute. A null value becomes the text "null", for example "a&b" becomes "a&amp;b".
     */
    private static String escapeAttribute(final Object value)
    {
        final String s = String.valueOf(value);
        final StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            final char c = s.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * No properties are read, so there is nothing to check or prepare here or in init.
     */
    public void checkProperties() throws IMException
    {
    }

    public void init() throws IMException
    {
    }

    public void check() throws IMException
    {
        if (isInType("external"))
        {
            throw new IMException("Redictate button may not be added to externals!");
        }
    }

    public String getHtml(
    final String sIndent,
    final String sMode,
    final LayoutDataSource layoutDataSource,
    final String sLine)
    {
        // A record with no status defaults to CREATED, which fails the TRANSCRIBED test below and
        // yields no button.
        final String sStatus = layoutDataSource.getValue(STATID, "CREATED");
        final String sIntID = layoutDataSource.getValue(INTID);

        // Both conditions must hold; the session variable must be exactly the string true, so TRUE
        // or a missing variable denies the button.
        final boolean bApprove = 
            layoutDataSource.getSession()
            .regRights.indexOf(82) != -1
            && "true".equals(layoutDataSource.getSession()
            .sessionVariables.getProperty("bApproveRight"));

        if (!"TRANSCRIBED".equals(sStatus) || !bApprove)
        {
            return "";
        }

        if ("batch approving".equals(sMode))
        {
            final String sContextFilterIntID = 
                layoutDataSource.getSession()
                .request.getParameter("cIntID");

            // A null or empty cIntID leaves every record eligible; otherwise only the record whose
            // intid equals it gets a button, so cIntID 17 hides it on a record with intid 18.
            if (null != sContextFilterIntID && sContextFilterIntID.length() > 0)
            {
                if (!sContextFilterIntID.equals(sIntID))
                {
                    return "";
                }
            }
        }

        final String sSopiuid = layoutDataSource.getValue(SOPIUID);
        final String sTypeid = layoutDataSource.getValue(TYPEID);

        String sHtml;

        sHtml = "";

        // For the third button rendered, the form is named redictateForm_3, and the link below
        // refers to that same name.
        final String sCounter = "_" + Integer.toString(getCounter());
        sHtml += sIndent + "<FORM action=\"/cases/redictate.jsp\" name=\"redictateForm" + sCounter + "\" method=post>\n";

        final String sSubIndent = LayoutPart.indent(sIndent);
        sHtml += sSubIndent + "<INPUT type=\"hidden\" name=\"int0_sopiuid\" value=\"" + escapeAttribute(sSopiuid) + "\">\n";
        sHtml += sSubIndent + "<INPUT type=\"hidden\" name=\"int0_typeid\" value=\"" + escapeAttribute(sTypeid) + "\">\n";

        if ("batch approving".equals(sMode))
        {
            sHtml += sSubIndent + "<INPUT type=\"hidden\" name=\"batch_approve_context\" value=\"" + escapeAttribute(layoutDataSource.getSession().imRequest.m_context) + "\">\n";
        }

        sHtml += ReportToolbox.getCommonHidden(layoutDataSource.getSession(), sSubIndent) + "\n";

        // unIndent steps back from the input level so the closing tag and the link sit outside the
        // form's contents.
        final String sSubSubIndent = LayoutPart.unIndent(sSubIndent);
        sHtml += sSubSubIndent + "</FORM>\n";

        // doSubmit finds the form by name, so this name must match the one written in the FORM tag
        // above.
        sHtml += sSubSubIndent + "<A HREF=\"javascript:doSubmit(self.document.redictateForm" + sCounter + ",'Redictate');\" ";
        sHtml += "onMouseOver=\"window.status='Redictate'; return true\">\n";

        final String sButtonIndent = indent(sSubSubIndent);

        sHtml += sButtonIndent + Button.getJsButton(layoutDataSource.getSession(), "Redictate", "") + "\n";

        final String sButtonSubIndent = unIndent(sButtonIndent);
        sHtml += sButtonSubIndent + "</a>\n";

        return sHtml;
    }
}
