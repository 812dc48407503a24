/*
 * Models a container part of a page layout that holds an ordered list of child parts and renders
 * them as nested HTML tables, or as tableless markup, with an optional heading row carrying a
 * title, a collapse link and an add-record macro. parseXML fills the children from tag lines, init
 * then prepares each child and builds the add-record macro, and check validates children,
 * properties and ID uniqueness. When the parttype names a repeating type, rendering, visibility
 * and mandatory checks step the data source's repeat pointer through every record and put it back
 * afterwards. The same child list is also edited by an XML editor, which inserts, copies, moves,
 * removes and reorders parts and writes the tree back as XML.
 */
package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.layout.macro.Macro;
import mellevex.layout.macro.input.InputMacro;
import mellevex.layout.validator.Validator;
import mellevex.util.Button;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public class AreaGroup
    extends LayoutPart
{
    /**
     * Order here is both render order and XML output order; the editing methods insert and reorder
     * by index in this list.
     */
    protected List<LayoutPart> children = new ArrayList<>();

    /**
     * Set only when the parsed tag closes itself; an empty group then renders its placeholder cell
     * with no non-breaking space.
     */
    protected boolean isEmpty = false;

    /**
     * Built by init only when addRecordInHeader is "true" and the group repeats; a non-null value
     * is what turns on the header button in editonly layouts.
     */
    private Macro m_mAddRecMacro = null;

    /**
     * Property keys read by getHtml, isVisible and init, and registered in VALIDPROPS and
     * PROPSLIST by the static block.
     */
    public static final String COLLAPSABLE = "collapsable";

    public static final String COLLAPSED = "collapsed";

    public static final String TITLE = "title";

    public static final String ADDRECPRESENT = "addRecordInHeader";

    public static final String ADDRECMACRO = "addRecordMacro";

    /**
     * Maps each accepted property to a value describing what it accepts: a string, a Boolean, a
     * Long, a set of choices, or for parttype a map from layout type to allowed types; handed to
     * the superclass and to the properties form.
     */
    private static final Map<String, Object> VALIDPROPS = new HashMap<>();

    /**
     * Holds the same property names as VALIDPROPS in insertion order, which the map itself does
     * not keep; passed to getPropertiesForm with it.
     */
    private static final List<String> PROPSLIST = new ArrayList<>();

    /**
     * Memo flag for checkRepeatType; once set, m_repeatType is not recomputed even if the parttype
     * property later changes.
     */
    private boolean m_bIsRepeatTypeChecked = false;

    /**
     * Null means the children render once; non-null means they render once per record of that
     * source.
     */
    private SourcePointer m_repeatType = null;

    /**
     * In a generic layout any non-empty type other than "normal" repeats, so a parttype naming a
     * table repeats; in other layouts the type must be listed in REPEATING_TYPES for the root's
     * layout type. The flag is set before the work, so a second call returns at once.
     */
    private void checkRepeatType() throws IMException
    {
        if (m_bIsRepeatTypeChecked)
            return;
        m_bIsRepeatTypeChecked = true;
        String type = getType();

        boolean isRepeatType = false;
        if ("generic".equals(getRoot().getLayoutType()))
        {
            isRepeatType = type != null && type.length() > 0 && !"normal".equals(type);
        }
        else
            isRepeatType = REPEATING_TYPES.get(getRoot().getLayoutType()).contains(type);

        if (isRepeatType)
            m_repeatType = new SourcePointer(this, type);
    }

    /**
     * Turns the checked IMException into a RuntimeException so the rendering and validation paths
     * that call this need not declare it.
     */
    public SourcePointer getRepeatType()
    {
        try
        {
            checkRepeatType();
        }
        catch (IMException e)
        {
            throw new RuntimeException(Helper.toString(e));
        }
        return m_repeatType;
    }

    /**
     * Builds, for each layout type, the set of parttype values it allows. Every entry of
     * LAYOUTTYPES first gets an empty set, so the lookups below and later map lookups find a set;
     * the named layout types must be among those entries because the adds cast the looked-up
     * value.
     */
    static
    {
        //////////////////////////// Valid properties /////////////////////////////////////
        Map tm = new HashMap();

        for (int i = 0; i < LAYOUTTYPES.size(); i++)
            tm.put(LAYOUTTYPES.get(i), new HashSet());

        ((Set) tm.get("report")).add("addendum");
        ((Set) tm.get("report")).add("external");
        ((Set) tm.get("report")).add("normal");
        ((Set) tm.get("report")).add("editonly");
        ((Set) tm.get("report")).add("viewonly");
        ((Set) tm.get("report")).add("printfriendly");

        ((Set) tm.get("notify")).add("study");
        ((Set) tm.get("notify")).add("normal");

        ((Set) tm.get("schPatient")).add(TYPEPATINSURER);
        ((Set) tm.get("schPatient.CheckIn")).add(TYPEPATINSURER);
        ((Set) tm.get("schOrder")).add(TYPEPATINSURER);
        ((Set) tm.get("schOrder.CheckIn")).add(TYPEPATINSURER);
        ((Set) tm.get("schOrder.CheckOut")).add(TYPEPATINSURER);
        ((Set) tm.get("schOrder.Cancel")).add(TYPEPATINSURER);
        ((Set) tm.get("schPrint")).add(TYPEPATINSURER);

        ((Set) tm.get("schOrder")).add(TYPEORDERREFERRER);
        ((Set) tm.get("schOrder.CheckIn")).add(TYPEORDERREFERRER);
        ((Set) tm.get("schOrder.CheckOut")).add(TYPEORDERREFERRER);
        ((Set) tm.get("schOrder.Cancel")).add(TYPEORDERREFERRER);
        ((Set) tm.get("schPrint")).add(TYPEORDERREFERRER);

        ((Set) tm.get("schOrder")).add(TYPEORDERINSURER);
        ((Set) tm.get("schOrder.CheckIn")).add(TYPEORDERINSURER);
        ((Set) tm.get("schOrder.CheckOut")).add(TYPEORDERINSURER);
        ((Set) tm.get("schOrder.Cancel")).add(TYPEORDERINSURER);
        ((Set) tm.get("schPrint")).add(TYPEORDERINSURER);

        ((Set) tm.get("schDevice")).add(TYPEDEVPROC);

        ((Set) tm.get("schProcedure")).add(TYPEDEVPROC);
        ((Set) tm.get("schProcedure")).add(TYPECOMBPROC);
        ((Set) tm.get("schProcedure")).add(TYPEPROCINTER);
        ((Set) tm.get("schProcedure")).add(TYPEPROCICD9);

        // Each property is put in the map and appended to the list together, so both hold the same
        // names and the list fixes the form order.
        VALIDPROPS.put(TITLE, "");
        PROPSLIST.add(TITLE);
        VALIDPROPS.put(COLLAPSABLE, new Boolean(true));
        PROPSLIST.add(COLLAPSABLE);
        VALIDPROPS.put(COLLAPSED, new Boolean(true));
        PROPSLIST.add(COLLAPSED);
        VALIDPROPS.put("parttype", tm);
        PROPSLIST.add("parttype");
        VALIDPROPS.put(AreaGroup.ADDRECPRESENT, new Boolean(true));
        PROPSLIST.add(AreaGroup.ADDRECPRESENT);
        VALIDPROPS.put(AreaGroup.ADDRECMACRO, "");
        PROPSLIST.add(AreaGroup.ADDRECMACRO);

        // Placement takes only these two values; getPlacement supplies one when it is unset.
        Set pmodes = new HashSet();
        pmodes.add("horizontal");
        pmodes.add("vertical");
        VALIDPROPS.put("placement", pmodes);
        PROPSLIST.add("placement");
        VALIDPROPS.put("contentStyleClass", "");
        PROPSLIST.add("contentStyleClass");
        VALIDPROPS.put("bgcolor", "");
        PROPSLIST.add("bgcolor");
        // Numeric properties; getChildrenHTML reads padding and spacing as strings and defaults
        // them to "0".
        VALIDPROPS.put("border", new Long(0));
        PROPSLIST.add("border");
        VALIDPROPS.put("padding", new Long(0));
        PROPSLIST.add("padding");
        VALIDPROPS.put("spacing", new Long(0));
        PROPSLIST.add("spacing");
        VALIDPROPS.put("fontsize", "");
        PROPSLIST.add("fontsize");
        VALIDPROPS.put("id", "");
        PROPSLIST.add("id");
    }

    /**
     * Uses the shared VALIDPROPS built above.
     */
    public AreaGroup(LayoutPart root)
    {
        super(root, VALIDPROPS);
    }

    /**
     * Lets subclasses supply their own property rules.
     */
    public AreaGroup(LayoutPart root, Map<String, Object> validProps)
    {
        super(root, validProps);
    }

    /**
     * Never returns null: an unset parttype reads as "normal", which checkRepeatType treats as
     * non-repeating.
     */
    public String getType()
    {
        String tp = properties.getProperty("parttype");
        if (tp == null)
            tp = "normal";
        return tp;
    }

    /**
     * An unset placement alternates with nesting: a group whose parent is not a group is vertical,
     * its unset child is horizontal, that child's unset child is vertical again. The recursion
     * climbs until a parent has the property set or is not a group.
     */
    public String getPlacement()
    {
        String tp = properties.getProperty("placement");
        if (tp == null)
            if (!(getParent() instanceof AreaGroup))
                tp = "vertical";
            else if (((AreaGroup) getParent()).getPlacement().equals("vertical"))
                tp = "horizontal";
            else
                tp = "vertical";
        return tp;
    }

    /**
     * Raw property string, or null when unset, in which case no border attribute is written.
     */
    public String getBorder()
    {
        return properties.getProperty("border");
    }

    /**
     * Stores each child's failure message in its m_serror instead of throwing, so one bad child
     * does not stop the others being checked; a passing child has its old message cleared.
     */
    protected void checkChildren()
    {
        for (int i = 0; i < children.size(); i++)
        {
            LayoutPart lp = children.get(i);
            try
            {
                lp.check();
                lp.m_serror = null;
            }
            catch (IMException e)
            {
                lp.m_serror = e.getMessage();
            }
        }
    }

    /**
     * Children are checked first so their messages are recorded even when this group's own
     * properties then throw.
     */
    public void check() throws IMException
    {
        checkChildren();
        checkProperties();
        String id = getID();
        if (getRoot().getDescendant(id, this) != null)
        {
            // The ID is cleared before throwing, so the group no longer carries the ID that the
            // root's lookup also found elsewhere.
            setID(null);
            throw new IMException("Duplicate ID: \"" + id + "\"!");
        }
    }

    /**
     * In a generic layout the parttype field offers the data-source table pointers from
     * getValidGenericParttypes in place of the given value.
     */
    protected String getFormElement(String lineTag, String name, Object value, String color)
    {
        if ("parttype".equals(name) && "generic".equals(getRoot().getLayoutType()))
            return super.getFormElement(lineTag, name, getValidGenericParttypes(), color);
        else
            return super.getFormElement(lineTag, name, value, color);
    }

    /**
     * For generic layouts the override goes into a fresh map, leaving the map returned by the
     * superclass unchanged.
     */
    public Map<String, Object> getValidProps()
    {
        if (!"generic".equals(getRoot().getLayoutType()))
        {
            return super.getValidProps();
        }
        else
        {
            Map m = new HashMap();
            m.putAll(super.getValidProps());
            m.put("parttype", getValidGenericParttypes());
            return m;
        }
    }

    /**
     * Same rule applied to a caller-given map; for non-generic layouts the given map itself comes
     * back.
     */
    public Map<String, Object> getValidProps(Map<String, Object> initial)
    {
        if (!"generic".equals(getRoot().getLayoutType()))
        {
            return initial;
        }
        else
        {
            Map m = new HashMap();
            m.putAll(initial);
            m.put("parttype", getValidGenericParttypes());
            return m;
        }
    }

    /**
     * Generic layouts check parttype against the table pointers reachable from this group, skip
     * the "expanded" key, and check the rest with checkAttribute against m_validProps. Either
     * branch ends by settling the repeat type, only once properties have passed.
     */
    public void checkProperties() throws IMException
    {
        if (!"generic".equals(getRoot().getLayoutType()))
        {
            super.checkProperties();
        }
        else
        {
            Enumeration me = properties.keys();
            while (me.hasMoreElements())
            {
                String key = (String) me.nextElement();
                String val = getProperty(key);
                if ("parttype".equals(key))
                {
                    if (!getValidGenericParttypes().contains(val))
                        throw new IMException("Invalid value1 (" + val + ") for property " + key + ".");
                }
                else if (!"expanded".equals(key) && !checkAttribute(key, val, m_validProps))
                    throw new IMException("Invalid value2 (" + val + ") for property " + key + ".");
            }
        }
        checkRepeatType();
    }

    /**
     * Climbs from this group through its parents; each DataSourceNester met adds its tables,
     * sorted, as SourcePointer strings built from the nester's ID and the table name. Pointers of
     * nearer nesters come first; with no nester on the path the list is empty.
     */
    private List<String> getValidGenericParttypes()
    {
        List l = new ArrayList();
        LayoutPart lp = this;
        while (lp != null)
        {
            if (lp instanceof DataSourceNester)
            {
                DataSourceNester dsn = (DataSourceNester) lp;
                DBLayoutDataSource dblds = dsn.createDBLDS(null);

                // The TreeSet sorts the table names and drops duplicates within one nester.
                Set sta = new TreeSet(); // to be sure that the tables are sorted
                sta.addAll(dblds.getAllTables());
                Iterator xit = sta.iterator();
                while (xit.hasNext())
                    l.add(new SourcePointer(dsn.getID(), (String) xit.next()).toString());
            }
            lp = lp.getParent();
        }
        return l;
    }

    public String generateXML(String ind)
    {
        return generateXML(ind, "areagroup");
    }

    /**
     * Writes the open tag with its attributes, each child one indent level deeper, then the close
     * tag; when the group has an ID it is appended as an XML comment after both the open and the
     * close tag.
     */
    protected String generateXML(String ind, String name)
    {
        String retv = "";
        String id = (getID() == null ? "" : ("<!--" + getID() + "-->"));
        retv = ind + "<" + name + props2attribs(properties) + ">" + id + "\n";
        for (int i = 0; i < children.size(); i++)
        {
            LayoutPart lp = children.get(i);
            retv += lp.generateXML(indentXML(ind));
        }
        retv += ind + "</" + name + ">" + id + "\n";
        return retv;
    }

    /**
     * Vertical groups are one column. Otherwise a non-repeating group, or any group in xml
     * editing, counts its visible children; a repeating one sums visible children over all
     * records, e.g. three records with 2, 0 and 1 visible children give 3 columns.
     */
    protected int getColCount(String layoutType, LayoutDataSource lds)
    {
        if ("vertical".equals(getPlacement()))
            return 1;
        if (getRepeatType() == null || "xml editing".equals(layoutType))
            return getVisibleChildren(layoutType, lds).size();
        else
        {
            int result = 0;
            int oldrp = lds.getRepeatPointer(getRepeatType());
            int rc = lds.getRepeatCount(getRepeatType());
            for (int i = 0; i < rc; i++)
            {
                lds.setRepeatPointer(getRepeatType(), i);
                result += getVisibleChildren(layoutType, lds).size();
            }
            // Restores the pointer saved above so callers reading the data source afterwards see
            // the record they had before.
            lds.setRepeatPointer(getRepeatType(), oldrp);
            return result;
        }
    }

    /**
     * Tableless only when the superclass allows it and there are fewer than two columns.
     */
    protected boolean isTablelessMode(String layoutType, LayoutDataSource lds)
    {
        if (!super.isTablelessMode(layoutType, lds))
            return false;
        return getColCount(layoutType, lds) < 2;
    }

    /**
     * Wraps the children table in a single row and cell when doTag is set, so that each repeated
     * record becomes one row of the outer table built by getHtml.
     */
    private String getChildrenRow(
            String ind,
            String layoutType,
            LayoutDataSource lds,
            String trStyle,
            boolean doTag,
            boolean horizontal,
            boolean addTr,
            String addTrId,
            String addTrContent)
    {
        StringBuffer sb = new StringBuffer();
        String pc = "";

        if (doTag)
        {
            pc = getProperty("contentStyleClass");
            sb.append(ind + "<tr><td");
            if (pc != null && pc.length() > 0)
                sb.append(" class=\"" + pc + "\"");
            sb.append(">\n");
            ind = indent(ind);
        }

        sb.append(getChildrenHTML(ind, layoutType, lds, trStyle, doTag, horizontal, addTr, addTrId, addTrContent));

        if (doTag)
        {
            ind = unIndent(ind);
            sb.append(ind + "</td></tr>\n");
        }

        return sb.toString();
    }

    /**
     * Builds the children's table: its attributes, an optional first row from addTrContent, then
     * either a placeholder row when nothing is visible or the children laid out in one row
     * (horizontal) or one row each (vertical). Without doTag only the children's markup is
     * written, with line breaks between them in horizontal mode.
     */
    private String getChildrenHTML(
            String ind,
            String layoutType,
            LayoutDataSource lds,
            String trStyle,
            boolean doTag,
            boolean horizontal,
            boolean addTr,
            String addTrId,
            String addTrContent)
    {
        StringBuffer sb = new StringBuffer();
        String pcs = "";
        String id = (getID() == null ? "" : ("<!--" + getID() + "-->"));

        // Both default to "0" when the properties are unset.
        String cellpadding = getProperty("padding", "0");
        String cellspacing = getProperty("spacing", "0");

        if (doTag)
        {
            sb.append(ind + "<table cellpadding=" + cellpadding + " cellspacing=" + cellspacing);
            ind = indent(ind);

            // The editor passes its row ID here, which becomes the table's id attribute.
            if (addTrId != null && addTrId.length() > 0)
                sb.append(" id=\"" + addTrId + "\"");

            String border = getBorder();

            // In xml editing the border becomes an outset style put on each child cell through
            // pcs, not a table attribute; printfriendly layouts get neither border nor background
            // colour.
            if (layoutType.equals("xml editing"))
                pcs = " style=\"border: 4px outset " + getXMLBorderColor() + ";\"";
            else if (border != null && !layoutType.equals("printfriendly"))
                sb.append(" border=\"" + border + "\"");

            String auxStr = getProperty("bgcolor");
            if (auxStr != null && !layoutType.equals("printfriendly"))
                sb.append(" style=\"background-color: " + auxStr + "\"");

            // The table stretches to full height only when its parent is neither the root nor
            // tableless, or when a heading row sits above it; otherwise only full width.
            if (((getParent() instanceof LayoutRoot) || (getParent().isTablelessMode(layoutType, lds))) && !addTr)
                sb.append(" width=\"100%\">" + id + "\n");
            else
                sb.append(" height=\"100%\" width=\"100%\">" + id + "\n");

            if (addTrContent != null)
                sb.append(ind + addTrContent);
        }

        List children = getVisibleChildren(layoutType, lds);

        // The placeholder row is skipped in xml editing, where an empty group goes through the
        // loop below with no children.
        if (children.size() == 0 && !layoutType.equals("xml editing"))
        {
            if (doTag)
            {
                String pc = getProperty("contentStyleClass");
                sb.append(ind + "<tr><td");
                if (pc != null && pc.length() > 0)
                    sb.append(" class=\"" + pc + "\"");
                sb.append(">" + (isEmpty ? "" : "&nbsp;") + "</td></tr>\n");
            }
        }
        else
        {
            if (horizontal && doTag)
            {
                sb.append(ind + "<tr>\n");
                ind = indent(ind);
            }

            // Child cells carry the content style class and, in xml editing, the border style from
            // above.
            String pc = getProperty("contentStyleClass");
            String pcs2 = "";
            if (pc != null && pc.length() > 0)
                pcs2 = " class=\"" + pc + "\"";
            if (pcs.length() > 0)
                pcs2 += pcs;

            for (int i = 0; i < children.size(); i++)
            {

                LayoutPart lp = (LayoutPart) children.get(i);

                if (!horizontal && doTag)
                {
                    sb.append(ind + "<tr>\n");
                    ind = indent(ind);
                }

                String tds = getTD(ind, lp, layoutType, pcs2, trStyle, doTag, lds);
                sb.append(tds);

                if (!horizontal && doTag)
                {
                    ind = unIndent(ind);
                    sb.append(ind + "</tr>\n");
                }
                // Without tags, horizontal children are separated by line breaks only.
                if (horizontal && !doTag)
                    sb.append(ind + "<br>\n");
            }

            if (horizontal && doTag)
            {
                ind = unIndent(ind);
                sb.append(ind + "</tr>\n");
            }
        }

        if (doTag)
        {
            ind = unIndent(ind);
            sb.append(ind + "</table>" + id + "\n");
        }

        return sb.toString();
    }

    /**
     * Always renders with table tags and without heading mode, passing the editor's buttons where
     * other callers pass the row style.
     */
    public String getXMLEditorInnerHtml(String ind, LayoutDataSource lds, String buttons, String trId, String trContent)
    {
        return getChildrenHTML(
                ind,
                "xml editing",
                lds,
                buttons,
                true,
                "horizontal".equals(getPlacement()),
                false,
                trId,
                trContent);
    }

    /**
     * Puts the editor part in a first row whose colspan equals the column count, so it spans the
     * whole children table, e.g. a horizontal group with three visible children gets colspan=3;
     * the table's ID is the group ID plus "_tr".
     */
    public String getXMLEditorHtml(String ind, LayoutDataSource lds, String buttons)
    {
        String ep = getEditorPart(ind, lds.getSession(), buttons);
        String trc = "<tr><td class=\"extraFirstRow\" colspan=" + getColCount("xml editing", lds) + ">" + ep + "</td></tr>";
        return getXMLEditorInnerHtml(ind, lds, buttons, getID() + "_tr", trc);
    }

    /**
     * Renders the group for a layout type: filters by parttype, opens an optional font wrapper and
     * anchor, builds a heading when needed, writes the children once or per repeated record, then
     * closes the heading with the collapse state. xml editing goes to the editor path instead.
     */
    public String getHtml(String ind, String layoutType, LayoutDataSource lds, String trStyle)
    {
        if (layoutType.equals("xml editing"))
            return getXMLEditorHtml(ind, lds, trStyle);

        StringBuffer sb = new StringBuffer(300);

        // tableMode decides between the table-based heading and the paragraph-based one, and
        // whether children get table tags.
        boolean tableMode = !isTablelessMode(layoutType, lds);
        boolean horizontal = "horizontal".equals(getPlacement());

        // Groups typed printfriendly, editonly or viewonly render only in the matching layout;
        // viewonly ones also render in batch approving. These match the filters in isVisible.
        if (getType().equals("printfriendly") && !layoutType.equals("printfriendly"))
            return "";
        if (getType().equals("editonly") && !layoutType.equals("editonly"))
            return "";
        if (getType().equals("viewonly") && !layoutType.equals("viewonly") && !layoutType.equals("batch approving"))
            return "";

        // Collapsing is offered only in editonly and viewonly layouts, whatever the property says
        // elsewhere.
        boolean isCollapsable =
                "true".equals(getProperty(AreaGroup.COLLAPSABLE))
                        && (layoutType.equals("editonly") || layoutType.equals("viewonly"));

        boolean isAddRecPresent = m_mAddRecMacro != null && layoutType.equals("editonly");

        String title = getProperty(AreaGroup.TITLE, "");
        // Any of title, collapse link or add-record button calls for a heading, and with it the
        // outer heading table.
        boolean addTr = isAddRecPresent || isCollapsable || title.length() > 0;

        String fontSize = getProperty("fontsize", "");

        if (fontSize.length() != 0)
        {
            sb.append(ind + "<font size=" + fontSize + ">\n");
            ind = indent(ind);
        }

        // Top-level groups in batch approving get an anchor named from the data source's addendum
        // intid value.
        if (layoutType.equals("batch approving") && (getParent() instanceof LayoutRoot))
        {
            String id = lds.getValue(new FieldPointer("addendum", "intid"));
            sb.append(ind + "<A name=\"section_" + id + "\"></A>\n");
        }

        // Full height only when nested inside a parent that renders as a table.
        String hs = (!(getParent() instanceof LayoutRoot) && !getParent().isTablelessMode(layoutType, lds)) ? " height=\"100%\""
                : "";

        String collID = null;

        // In table mode the heading is a row of three cells (link or macro, title, spacer) and a
        // second row whose single cell spans all three holds the content; in tableless mode it is
        // a paragraph.
        if (addTr)
        {
            if (tableMode)
            {
                sb.append(ind + "<table cellpadding=0 cellspacing=0" + hs + " width=\"100%\">\n");
                ind = indent(ind);

                sb.append(ind + "<tr>\n");
                ind = indent(ind);

                sb.append(ind + "<td class=\"LayoutHeading\"><nobr>\n");
                ind = indent(ind);
            }
            else
            {
                sb.append(ind + "<p class=\"LayoutHeading\">\n");
                ind = indent(ind);
                sb.append(ind + "<nobr>\n");
                ind = indent(ind);
            }

            if (isCollapsable)
            {
                // The same derived ID names the link, the content row, the hidden input and the
                // collapse script, so they stay tied to this group.
                collID = "collID_" + Helper.encodeByRty(getID());
                sb.append(
                        ind
                                + "<a href=\"JavaScript:hideCollapsable('"
                                + collID
                                + "')\" id='"
                                + collID
                                + "_lnk'></a>\n");
                ind = unIndent(ind);
            }

            if (isAddRecPresent)
                sb.append(m_mAddRecMacro.getHtml(ind, layoutType, lds, trStyle) + "\n");

            // When a link or macro cell was opened, it is closed and a full-width title cell
            // opened; otherwise the title shares the first cell.
            if (isCollapsable || isAddRecPresent)
            {
                sb.append(ind + "</nobr></td>\n");
                sb.append(ind + "<td class=\"LayoutHeading\" width=100%><nobr>\n");
                ind = indent(ind);
            }

            sb.append(ind + title + "\n");

            if (tableMode)
            {
                ind = unIndent(ind);
                sb.append(ind + "</td>\n");

                sb.append(ind + "<td class=\"LayoutHeading\">\n");
                ind = indent(ind);

                // A 24 by 24 spacer image fills the third heading cell.
                sb.append((Button.getJsImage2(lds.getSession(), "/cases/art/spacer.gif", 24, 24, "")));

                ind = unIndent(ind);
                sb.append(ind + "</td>\n");
                ind = unIndent(ind);
                sb.append(ind + "</tr>\n");

                // The content row gets the collapse ID so the collapse script can address it.
                sb.append(ind + "<tr" + (isCollapsable ? (" id='" + collID + "_tr'") : "") + ">\n");
                ind = indent(ind);
                sb.append(ind + "<td colspan=3>\n");
                ind = indent(ind);
            }
            else
            {
                ind = unIndent(ind);
                sb.append(ind + "</nobr>\n");
                ind = unIndent(ind);
                sb.append(ind + "</p>\n");
            }
        }

        if (getRepeatType() == null)
            sb.append(
                    getChildrenHTML(ind, layoutType, lds, trStyle, tableMode, horizontal, addTr, null, null));
        else
        {
            // Saves the pointer, renders one row per record that has visible children, and
            // restores the pointer at the end. The wrapper table is written only when at least one
            // row was, e.g. three records where the second shows nothing give two rows; with none,
            // tempBuf is dropped and nothing is written.
            int rp = lds.getRepeatPointer(getRepeatType());
            int rc = lds.getRepeatCount(getRepeatType());
            int vrc = 0;

            // The buffer starts with the wrapper table's opening tag in table mode, so discarding
            // it also discards that tag.
            StringBuffer tempBuf = new StringBuffer(tableMode ? (ind + "<table cellpadding=0 cellspacing=0" + hs + " width=\"100%\">\n") : "");
            if (tableMode)
                ind = indent(ind);
            for (int i = 0; i < rc; i++)
            {
                lds.setRepeatPointer(getRepeatType(), i);
                if (getVisibleChildren(layoutType, lds).size() > 0)
                {
                    vrc++;
                    tempBuf.append(getChildrenRow(ind, layoutType, lds, trStyle, tableMode, horizontal, addTr, null, null));
                }
            }
            if (tableMode)
                ind = unIndent(ind);
            if (vrc > 0)
            {
                sb.append(tempBuf);
                if (tableMode)
                    sb.append(ind + "</table>\n");
            }

            lds.setRepeatPointer(getRepeatType(), rp);
        }

        // Closes the content cell and row, then in the collapsable case records and applies the
        // initial collapse state before the heading table closes.
        if (addTr && tableMode)
        {
            ind = unIndent(ind);
            sb.append(ind + "</td>\n");

            ind = unIndent(ind);
            sb.append(ind + "</tr>\n");

            if (isCollapsable)
            {
                // The hidden input sends the client's collapse state back with the next request,
                // where it is read below.
                sb.append(
                        ind
                                + "<input type=hidden name=\"stateCollapsed_"
                                + collID
                                + "\" id=\"stateCollapsed_"
                                + collID
                                + "\" value=\"\">\n");
                // Starts from the collapsed property, defaulting to collapsed; in editonly a group
                // holding a mandatory input starts expanded. A non-empty request value wins, e.g.
                // "false" shows it expanded, and the script's second argument is then false; an
                // empty value passes true.
                boolean val = "true".equals(getProperty(COLLAPSED, "true"));
                if (layoutType.equals("editonly") && isMandatory(this))
                    val = false;
                String def = lds.getSession().imRequest.getVal(
                        "stateCollapsed_" + collID,
                        "");
                boolean save = def.length() == 0;
                if (!save)
                    val = "true".equals(def);
                sb.append(
                        "<script language=javascript>"
                                + (val ? "collapse" : "showCollapsed")
                                + "('"
                                + collID
                                + "', "
                                + save
                                + ");</script>");
            }

            ind = unIndent(ind);
            sb.append(ind + "</table>\n");
        }

        // The font is closed after the heading table, which it encloses whole.
        if (fontSize.length() != 0)
        {
            ind = unIndent(ind);
            sb.append(ind + "</font>\n");
        }

        return sb.toString();
    }

    /**
     * Recurses depth first: an input macro counts when the validator rates its field "warning" or
     * "error"; any other part counts when one of its children does. Stops at the first hit.
     */
    private boolean isMandatory(LayoutPart lp)
    {
        if (lp instanceof InputMacro)
        {
            FieldPointer fp = ((InputMacro) lp).getFieldPointer();
            String mand = getRoot().getValidator().getMandStatus(fp);
            if ("warning".equals(mand) || "error".equals(mand))
                return true;
        }
        else
        {
            List lPC = lp.getChildren();
            for (int i = 0; i < lPC.size(); i++)
                if (isMandatory((LayoutPart) lPC.get(i)))
                    return true;
        }

        return false;
    }

    /**
     * Wraps one child in a cell when doTag is set, adding the class and style attributes in pcs.
     * Outside xml editing, a group typed addendum that is not inside another addendum group writes
     * an anchor named from the addendum intid before the child.
     */
    protected String getTD(
            String ind,
            LayoutPart lp,
            String layoutType,
            String pcs,
            String trStyle,
            boolean doTag,
            LayoutDataSource lds)
    {
        StringBuffer sb = new StringBuffer(100);
        if (doTag)
        {
            sb.append(ind + "<td");
            if (pcs != null && pcs.length() > 0)
                sb.append(" " + pcs);
            sb.append(">\n");
            ind = indent(ind);
        }

        if (!layoutType.equals("xml editing")
                && ("addendum".equals(getType())
                        && !getParent().isInType("addendum")))
        {
            String id = lds.getValue(new FieldPointer("addendum", "intid"));
            sb.append(ind + "<A name=\"section_" + id + "\"></A>\n");
        }

        sb.append(lp.getHtml(ind, layoutType, lds, trStyle));

        if (doTag)
        {
            ind = unIndent(ind);
            sb.append(ind + "</td>\n");
        }

        return sb.toString();
    }

    /**
     * getValidProps(VALIDPROPS) lets generic layouts accept table pointers as parttype while
     * parsing.
     */
    public void parseXML(String inputLine, BufferedReader br) throws IMException
    {
        parseXML(inputLine, br, "areagroup", getValidProps(VALIDPROPS));
    }

    /**
     * Reads the tag's attributes into properties, then, unless the tag closes itself, reads one
     * trimmed line at a time until a line that is exactly the closing tag. Each line that getPart
     * recognises becomes a child, which parses its own following lines from the same reader before
     * the loop goes on; unrecognised lines are skipped.
     */
    protected void parseXML(String inputLine, BufferedReader br, String tag, Map<String, Object> validProps) throws IMException
    {
        String ctline = inputLine.trim();
        if (!ctline.startsWith("<" + tag))
            throw new IMException("Invalid inputline for an AreaGroup: \"" + ctline + "\"");

        // Removes the opening bracket and tag name, leaving the attributes; each parseAttribute
        // call consumes one and returns the rest.
        ctline = ctline.substring(tag.length() + 1).trim();
        while (!ctline.startsWith(">") && !ctline.startsWith("/>"))
            ctline = parseAttribute(ctline, properties, validProps);

        if (ctline.startsWith("/>"))
        {
            isEmpty = true;
            return;
        }

        try
        {
            String line = readLine(br);
            line = line.trim();
            // BEGIN MAIN LOOP
            while (!line.equals("</" + tag + ">"))
            {
                LayoutPart lp = getPart(line, this);
                if (lp != null)
                {
                    children.add(lp);
                    lp.parseXML(line, br);
                }
                line = readLine(br);
                line = line.trim();
            }
        }
        catch (IOException ioe)
        {
            // A read failure before the closing tag is reported as an unterminated group, naming
            // the tag and this group's ID.
            throw new IMException("Unterminated " + tag + " " + getID() + ": " + ioe.getMessage());
        }
    }

    /**
     * Children are initialised first. The add-record macro needs a repeat type; without an
     * addRecordMacro property a button macro for the Add operation on this group's parttype table
     * is used, and the first macro that Macro.getMacro puts in the list is kept.
     */
    public void init() throws IMException
    {
        for (int i = 0; i < children.size(); i++)
            children.get(i).init();

        if ("true".equals(getProperty(ADDRECPRESENT)) && getRepeatType() != null)
        {
            String addMac = getProperty(AreaGroup.ADDRECMACRO, "");
            if (addMac.length() == 0)
                addMac = "<macro subtype=recordoper type=button table=" + getType() + " oper=Add/>";

            List lMacro = new ArrayList();
            try
            {
                Macro.getMacro(addMac, lMacro, this);
            }
            catch (IMException pe)
            {
                throw (new IMException("The inserted addRecord macro \"" + addMac + "\" caused: " + pe.getMessage()));
            }
            m_mAddRecMacro = (Macro) lMacro.get(0);
        }
    }

    /**
     * Returns the live list, so changes made through it change this group.
     */
    public List<LayoutPart> getChildren()
    {
        return children;
    }

    /**
     * Builds a new list of the children visible for this layout type and data source, in their
     * order.
     */
    protected List<LayoutPart> getVisibleChildren(String layoutType, LayoutDataSource lds)
    {
        List retv = new ArrayList();
        for (int i = 0; i < children.size(); i++)
        {
            LayoutPart lp = children.get(i);
            if (lp.isVisible(layoutType, lds))
                retv.add(lp);
        }
        return retv;
    }

    /**
     * xml editing shows every group. Otherwise the parttype filters apply, a group with a heading
     * is visible even with no visible children, a repeating group is visible when any record has a
     * visible child, and any other group when it has one.
     */
    protected boolean isVisible(String layoutType, LayoutDataSource lds)
    {
        if (layoutType.equals("xml editing"))
            return true;
        if (getType().equals("printfriendly") && !layoutType.equals("printfriendly"))
            return false;
        if (getType().equals("editonly") && !layoutType.equals("editonly"))
            return false;
        // Viewonly groups also show in batch approving, as getHtml renders them.
        if (getType().equals("viewonly") && !layoutType.equals("viewonly") && !layoutType.equals("batch approving"))
            return false;

        boolean isCollapsable =
                "true".equals(getProperty(AreaGroup.COLLAPSABLE))
                        && (layoutType.equals("editonly") || layoutType.equals("viewonly"));

        boolean isAddRecPresent = m_mAddRecMacro != null && layoutType.equals("editonly");

        String title = getProperty(AreaGroup.TITLE, "");
        if (!layoutType.equals("xml editing") && (isCollapsable || isAddRecPresent || title.length() > 0))
            return true;

        if (getRepeatType() != null && !layoutType.equals("xml editing"))
        {
            // The saved pointer is restored on both exits, the early return included.
            int rp = lds.getRepeatPointer(getRepeatType());
            int rc = lds.getRepeatCount(getRepeatType());
            for (int i = 0; i < rc; i++)
            {
                lds.setRepeatPointer(getRepeatType(), i);
                if (getVisibleChildren(layoutType, lds).size() > 0)
                {
                    lds.setRepeatPointer(getRepeatType(), rp);
                    return true;
                }
            }
            lds.setRepeatPointer(getRepeatType(), rp);
            return false;
        }
        else
            return getVisibleChildren(layoutType, lds).size() > 0;
    }

    /**
     * Uses the static property rules; in generic layouts the parttype field is still replaced
     * through getFormElement.
     */
    public String getPropertiesForm(String ind, IMSession imSession)
    {
        return getPropertiesForm(ind, imSession, VALIDPROPS, PROPSLIST, null);
    }

    /**
     * Inserts after the child whose ID is afterChild, or at the front when it is empty or not
     * found. Tag prefixes pick what is built: paired title and input elements, paired title and
     * label elements, a button, a report table, a copy or move of the selected parts, or any part
     * getPart knows. Ends by rechecking all children.
     */
    public void addChild(String childTag, String afterChild, IMRequest imRequest) throws IMException
    {
        int j = 0;
        if (afterChild != null && afterChild.length() > 0)
            for (int k = 0; k < children.size(); k++)
                if (afterChild.equals(children.get(k).getID()))
                {
                    j = k + 1;
                    break;
                }

        if (childTag.startsWith("editCols_"))
        {
            // Nine is the length of "editCols_", so the rest is the column ID; without a UI name
            // the column ID serves as the preferred ID.
            String colID = childTag.substring(9);
            String prefID = IMBaseFieldManager.staticGetUiName(colID);
            if (prefID == null)
                prefID = colID;
            Element e1 = (Element) getPart("element", this);
            e1.setPrefID(prefID);
            e1.setMacro("<macro type=label subtype=title colid=" + colID + ">");
            Element e2 = (Element) getPart("element", this);
            e2.setPrefID(prefID + " form");
            e2.setMacro("<macro type=input subtype=generic content=" + colID + ">");
            children.add(j, e1);
            children.add(j + 1, e2);
        }
        else if (childTag.startsWith("labelCols_"))
        {
            String colID = childTag.substring(10);
            String prefID = IMBaseFieldManager.staticGetUiName(colID);
            if (prefID == null)
                prefID = colID;
            Element e1 = (Element) getPart("element", this);
            e1.setPrefID(prefID);
            e1.setMacro("<macro type=label subtype=title colid=" + colID + ">");
            Element e2 = (Element) getPart("element", this);
            e2.setPrefID(prefID + " label");
            e2.setMacro("<macro type=label subtype=generic content=" + colID + ">");
            children.add(j, e1);
            children.add(j + 1, e2);
        }
        else if (childTag.startsWith("button_"))
        {
            // For recordoper the button is named "delete" and given the Del operation.
            String oper = childTag.substring(7);
            Element e1 = (Element) getPart("element", this);
            String prefID = oper;
            String props = "";
            if ("recordoper".equals(oper))
            {
                prefID = "delete";
                props = " oper=Del";
            }
            e1.setPrefID(prefID + " button");
            e1.setMacro("<macro type=button subtype=" + oper + props + ">");
            children.add(j, e1);
        }
        else if (childTag.startsWith("reporttable_"))
        {
            // The remainder is split at its first underscore, e.g. "reporttable_grid_3" gives the
            // style class "grid" and the column count "3".
            String oper = childTag.substring(12);
            int ind = oper.indexOf('_');
            String cssc = oper.substring(0, ind);
            String cols = oper.substring(ind + 1);
            LayoutTable e1 = (LayoutTable) getPart("reporttable", this);
            e1.properties.setProperty("colcount", cols);
            e1.properties.setProperty("styleClass", cssc);
            children.add(j, e1);
        }
        else if ("copySelection".equals(childTag) || "moveSelection".equals(childTag))
        {
            List selIDs = new ArrayList();
            // Nothing selected: the parameter is absent and there is nothing to copy or move.
            String[] selected = imRequest.getVals("selected_ID");
            if (selected != null)
                selIDs.addAll(Arrays.asList(selected));

            // Drops every selected part whose lookup for this group's ID returns a part, so a part
            // is not placed inside itself or below itself; i steps back after each removal so the
            // next entry is not skipped.
            for (int i = 0; i < selIDs.size(); i++)
                if (getRoot().getDescendant((String) selIDs.get(i)).getDescendant(getID()) != null)
                {
                    selIDs.remove(i);
                    i--;
                }

            for (int i = 0; i < selIDs.size(); i++)
            {
                LayoutPart lp = getRoot().getDescendant((String) selIDs.get(i));
                // The climb stops at the root's direct children, and at the first selected
                // ancestor, so index i is dropped once however many ancestors are selected.
                while (!(lp.m_parent instanceof LayoutRoot))
                {
                    lp = lp.m_parent;
                    if (selIDs.contains(lp.getID()))
                    {
                        selIDs.remove(i);
                        i--;
                        break;
                    }
                }
            }

            // Inserts the remaining parts at j, j+1 and so on in selection order, each as a clone
            // for copies or the part itself for moves.
            for (int i = 0; i < selIDs.size(); i++)
            {
                LayoutPart lp = getRoot().getDescendant((String) selIDs.get(i));
                LayoutPart lpc = lp;

                if ("copySelection".equals(childTag))
                    try
                    {
                        // A clone is made with this group as parent; any failure is rethrown
                        // unchecked.
                        lpc = lp.clone(this);
                    }
                    catch (Throwable t)
                    {
                        throw new RuntimeException(Helper.toString(t));
                    }
                else
                {
                    // Moving a child of this group from before the insertion point shifts later
                    // positions down by one once it is removed, so j drops. E.g. children a, b, c
                    // with afterChild c give j=3; moving a makes j=2 and the result b, c, a.
                    if (lp.m_parent == this)
                    {
                        int index = children.indexOf(lp);
                        if (index > -1 && index < j + i)
                            j--;
                    }
                    // The part leaves its old parent's list before being reparented and inserted
                    // here.
                    lp.m_parent.removeChild((String) selIDs.get(i));
                    lp.m_parent = this;
                }

                children.add(j + i, lpc);
            }
        }
        else
        {
            LayoutPart lp = getPart(childTag, this);
            if (lp == null)
                throw new IMException("Unknown part: " + childTag);
            children.add(j, lp);
        }
        checkChildren();
    }

    /**
     * Accepts only direct children: a deeper descendant found by the lookup is not in children and
     * raises the error.
     */
    public void removeChild(String childID) throws IMException
    {
        LayoutPart desc = getDescendant(childID);
        if (desc != null && children.contains(desc))
            children.remove(desc);
        else
            throw new IMException(
                    "This "
                            + this.getClass().getName()
                            + " ("
                            + getID()
                            + ") does not contain any child with ID="
                            + childID
                            + "!!!");
    }

    /**
     * Swaps the child with the next one unless it is last, e.g. a, b, c with a moved forward
     * becomes b, a, c.
     */
    public void fwdChild(String childID) throws IMException
    {
        LayoutPart desc = getDescendant(childID);
        if (desc != null && children.contains(desc))
        {
            if (!isLastChild(desc))
            {
                int ind = children.indexOf(desc);
                children.remove(desc);
                children.add(ind + 1, desc);
            }
        }
        else
            throw new IMException(
                    "This "
                            + this.getClass().getName()
                            + " ("
                            + getID()
                            + ") does not contain any child with ID="
                            + childID
                            + "!!!");
    }

    /**
     * Swaps the child with the previous one unless it is first, e.g. a, b, c with c moved back
     * becomes a, c, b.
     */
    public void bckChild(String childID) throws IMException
    {
        LayoutPart desc = getDescendant(childID);
        if (desc != null && children.contains(desc))
        {
            if (!isFirstChild(desc))
            {
                int ind = children.indexOf(desc);
                children.remove(desc);
                children.add(ind - 1, desc);
            }
        }
        else
            throw new IMException(
                    "This "
                            + this.getClass().getName()
                            + " ("
                            + getID()
                            + ") does not contain any child with ID="
                            + childID
                            + "!!!");
    }

    /**
     * Invokes the first constructor reported by reflection with the parent as its only argument,
     * copies the properties into a new Properties object, and clones each child and the add-record
     * macro with the copy as their parent. The copy's ID is the first free suffix, e.g. "g1_(1)"
     * when "g1_(0)" is in use, and it is then checked, with failures rethrown unchecked.
     */
    public LayoutPart clone(LayoutPart parent)
            throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException
    {
        Object[] inits = { parent };
        Constructor cons = getClass().getDeclaredConstructors()[0];
        AreaGroup clone = (AreaGroup) (cons.newInstance(inits));
        clone.properties = new Properties();
        clone.properties.putAll(properties);
        for (int i = 0; i < children.size(); i++)
            clone.children.add(children.get(i).clone(clone));
        if (this.m_mAddRecMacro != null)
            clone.m_mAddRecMacro = (Macro) this.m_mAddRecMacro.clone(clone);
        int i = 0;
        while (isIDinUse(getID() + "_(" + i + ")", true))
            i++;
        try
        {
            clone.setID(getID() + "_(" + i + ")");
            clone.check();
        }
        catch (IMException e)
        {
            throw new RuntimeException(Helper.toString(e));
        }
        return clone;
    }

    /**
     * One pass over the children for the record the data source currently points at.
     */
    protected void singleCheckMandatory(Validator validator)
    {
        for (int i = 0; i < children.size(); i++)
            children.get(i).checkMandatory(validator);
    }

    /**
     * A repeating group runs the pass once per record of the validator's data source and then
     * restores the saved pointer.
     */
    public void checkMandatory(Validator validator)
    {
        if (getRepeatType() == null)
            singleCheckMandatory(validator);
        else
        {
            LayoutDataSource lds = validator.getDataSource();
            int rp = lds.getRepeatPointer(getRepeatType());
            int rc = lds.getRepeatCount(getRepeatType());
            for (int i = 0; i < rc; i++)
            {
                lds.setRepeatPointer(getRepeatType(), i);
                singleCheckMandatory(validator);
            }
            lds.setRepeatPointer(getRepeatType(), rp);
        }
    }

    /**
     * Delegates to each child in order; the first child that throws stops the rest.
     */
    public void checkErrorMessages() throws IMException
    {
        for (int i = 0; i < children.size(); i++)
        {
            LayoutPart lp = children.get(i);
            lp.checkErrorMessages();
        }
    }
}
