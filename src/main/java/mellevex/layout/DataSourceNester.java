/*
 * Holds at most one child layout part and gives it its own database-backed data source, so one
 * layout can be nested inside another. check() parses the string properties (main table, filters,
 * sorts, distinct fields, list name, global restriction flag) into fields. createDBLDS() and
 * setRowIDs() later read those fields when rendering. Outside cached mode, getHtml() and
 * isVisible() register the new source in the caller's ContainerDataSource under this part's ID
 * while the child runs, then remove it. parseXML/generateXML read and write the part as a
 * datasourcenester element, and getFormElement renders the main-table chooser for the editor.
 */
package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.ContainerDataSource;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.LayoutDescriptor;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.layout.validator.Validator;
import mellevex.lists.ListDescriptor;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * This part creates a DBLayoutDataSource for its descendant, so that different layouts
 * can be nested into each other.
 */
public class DataSourceNester extends LayoutPart
{
	/**
	* We create the DS for this table. Can be a view.
	* <br> format: "view:name" or "table:name"
	*/
	public static final String MAINTABLE="maintable";
	
	/**
	* The name of the list file used when filling the DBLDS of a view.
	*/
	public static final String LISTNAME="listname";
	
	/**
	* These filters will be(could) applied when filling the DBLDS.
	* <br> format: "fld1=value1&fld2=value2", where the field names are 4 characters long.
	* <br> values are html encoded.
	*/
	public static final String FILTERS="filters";
	
	/**
	* These sorts will be (could be) applied when filling the DBLDS.
	* <br> format: "a_fld1&d_fld2&a_fld3", where prefix "a_" refers to ascending order, "d_" prefix 
	* refers to descending sort order, and the field names are 4 characters long.
	*/
	public static final String SORTS="sorts";
	
	/**
	* These distinct fields {could be} will be applied during the retrieval of DBLDS rows.
	* <br> format: "fld1;fld2;fld3", where the field names are 4 characters long.
	*/
	public static final String DISTINCTFIELDS="distinctfields";
	
	/**
	 * Whether the global restrictions are applied when filling the DBLDS.
	 */
	 public static final String APPLYGLOBALRESTRICTIONS="applyglobalrestrictions";
	
	/**
	 * Known table names from LayoutDescriptor, sorted once in the static block, so "view:" values
	 * are checked against them and the editor lists them alphabetically.
	 */
	private static final List<String> VIEWS = new ArrayList<String>();

  	/**
  	 * Every accepted property name mapped to the value handed to the base class and the properties
  	 * form; id's entry is passed on as given.
  	 */
  	private final static Map<String,Object> VALIDPROPS;
  	/**
  	 * Order in which properties appear in the properties form.
  	 */
  	private final static List<String> PROPSLIST;
  	/**
  	 * Display labels that replace the raw property name in the form; only the global-restriction
  	 * flag has one.
  	 */
  	private final static Properties PROPNAMES;

  	static {
  		String[] theViews = LayoutDescriptor.getKnownTables().toArray(new String[0]);
  		Arrays.sort(theViews);
  		VIEWS.addAll(Arrays.asList(theViews));
  
  		PROPSLIST = new ArrayList<String>();
  		PROPSLIST.add(MAINTABLE);
  		PROPSLIST.add(APPLYGLOBALRESTRICTIONS);
  		PROPSLIST.add(LISTNAME);
  		PROPSLIST.add(FILTERS);
  		PROPSLIST.add(SORTS);
  		PROPSLIST.add(DISTINCTFIELDS);
  		PROPSLIST.add("id");
  
  		VALIDPROPS = new HashMap<String,Object>();
  		VALIDPROPS.put(MAINTABLE, "");
  		VALIDPROPS.put(APPLYGLOBALRESTRICTIONS, new Boolean(true));
  		VALIDPROPS.put(LISTNAME, "");
  		VALIDPROPS.put(FILTERS, "");
  		VALIDPROPS.put(SORTS, "");
  		VALIDPROPS.put(DISTINCTFIELDS, "");
  		VALIDPROPS.put("id", "A..Za..z");
  
  		PROPNAMES = new Properties();
  		PROPNAMES.setProperty(APPLYGLOBALRESTRICTIONS,
  				APPLYGLOBALRESTRICTIONS + " <i>(for views)</i>");
  	}

	/**
	 * The single child; addChild and parseXML refuse a second one.
	 */
	LayoutPart m_child;
	/**
	 * True when maintable uses the "table:" prefix, false for "view:"; set by check() and read by
	 * createDBLDS and the list-name handling.
	 */
	private boolean m_bSingleTable;
	private boolean m_bApplyGlobalRestriction;
  	private String m_sMainTable;
	/**
	 * Filter values keyed by their 4-character field name, already HTML-decoded by check().
	 */
	private final Map<String,String> m_filters;
	private final List<String> m_sorts=new ArrayList<String>();
	private final List<String> m_distincts=new ArrayList<String>();
  	private ListDescriptor m_listDescriptor;
  
  	public DataSourceNester(LayoutPart parent)
  	{
    	super(parent, VALIDPROPS);
		m_filters = new HashMap<String,String>();
  	}
  
  	/**
  	 * With no id property, generates "IdDSN" and appends "x" until no other descendant of the root
  	 * uses it; if "IdDSN" and "IdDSNx" are taken, the result is "IdDSNxx". The underGetID flag
  	 * makes a nested call return null instead of generating again. If setID fails, the flag is
  	 * reset and generation is retried.
  	 */
  	public String getID()
  	{
    	String id = getProperty("id");
    	if (id != null) return id;
    	if (!underGetID) {
          underGetID = true;
          
          String nev="IdDSN";
          while(null!=getRoot().getDescendant(nev, this))
          	nev+="x";
          
          try {
            setID(nev);
            underGetID = false;
          } catch(IMException e) {
            underGetID = false;
            return getID(); // Eventhough there is an exception thrown, the current part's
                            // ID simply must be set up! 
          }
          return nev;
        }
    	return null;
  	}
  	
	/**
	 * Each filter value may embed field references; they are resolved against the given data
	 * source, giving Properties keyed by field name, or empty Properties when there are no
	 * filters.
	 */
	private Properties getSubstitutedFilters(LayoutDataSource ds) {
		Properties filters=new Properties();
		if(m_filters != null)
			for(String propName : m_filters.keySet())
				filters.setProperty(propName, ConditionalAreaGroup.substituteFields(this, 
						m_filters.get(propName), ds));
		return filters;
	}

	/**
	 * Fields referenced inside filter values, handed to the container as the nested source's
	 * dependencies.
	 */
	private Set<FieldPointer> getDependingFields() {
		Set<FieldPointer> fields=new HashSet<FieldPointer>();
		if(m_filters != null)
			for(String propName : m_filters.keySet())
				fields.addAll(ConditionalAreaGroup.collectEnbeddedFields(this, 
						m_filters.get(propName)));
		return fields;
	}

	/**
	 * Relies on check() having set m_sMainTable and m_bSingleTable. Views get a factory instance
	 * chosen by the view's layout type, while single tables get a plain DBLayoutDataSource.
	 */
	public DBLayoutDataSource createDBLDS(IMSession session) {
		DBLayoutDataSource dblds;
		// Get instance of DBLayoutDataSource based on the type of table/view
		if(!m_bSingleTable) {
			if(!LayoutDescriptor.getKnownTables().contains(m_sMainTable))
				throw new RuntimeException("Invalid main table for a non-single datasource: "+
						m_sMainTable);
			dblds=DBLayoutFactory.getDefaultDBLDS(session,
					LayoutDescriptor.getLD4Table(m_sMainTable).m_slayoutType);
		} else {
			// Create DBLayoutDataSources for single tables 
			dblds=new DBLayoutDataSource(session, null, m_sMainTable, null, null);
		}
		return dblds;
	}
  
	/**
	 * The "reporttable_" prefix carries a style class and column count. For example,
	 * "reporttable_grid_3" gives param "grid_3", styleClass "grid" and colcount "3".
	 */
	public void addChild(String partName,String ID,IMRequest request) throws IMException
  	{
		if(m_child != null)
			throw new RuntimeException("DataSourceNester can hold only one child.");
		if(partName.startsWith("reporttable_")) { // Special reporttable, store the type in the
			// LayoutTable and modify the name.
			String param=partName.substring(12);
			int separator=param.indexOf('_');
			String cssClass=param.substring(0, separator);
			String columnNumber=param.substring(separator+1);
			LayoutTable lp = (LayoutTable) getPart("reporttable", this);
			lp.properties.setProperty("colcount", columnNumber);
			lp.properties.setProperty("styleClass", cssClass);
			m_child=lp;
		} else {
			// Copy and move take the part ID from the request's selected_ID values and accept
			// exactly one.
			if ("copySelection".equals(partName) || "moveSelection".equals(partName)) 
			{
				List <String> selection=new ArrayList<String>();
				// An absent selected_ID parameter means nothing is selected.
				if(request.getVals("selected_ID") != null)
					selection.addAll( Arrays.asList(request.getVals("selected_ID")));
				if (selection.size()>1) throw new RuntimeException("Can't copy/move more than one "
						+ "layoutpart into a DataSourceNester.");
				else if (selection.size()==0) {
					return; //--- Nothing is selected, nothing to do
				}
				else {
					String partId=selection.get(0);
					// A part cannot be placed into its own descendant:
					if(getRoot().getDescendant(partId).getDescendant(getID()) != null)
						return; 
					// A copy is cloned with this nester as parent. A move is detached from its old
					// parent and reparented, so it exists in one place only.
					LayoutPart node=getRoot().getDescendant(partId);
					if ("copySelection".equals(partName)) 
					{
						try {
						node=node.clone(this); 
						} catch(Throwable t) {
							throw new RuntimeException(Helper.toString(t));
						}
					}
					else 
					{
						node.m_parent.removeChild(partId);
						node.m_parent=this;
					}
					m_child=node;
				}
			}
			else m_child=getPart(partName, this);
		}
		// Records a child's validation error on the child instead of throwing, so adding an
		// incomplete part still succeeds.
		checkChild();
  	}
  
	/**
	 * On success the child's error message is cleared; on failure check()'s message is stored in
	 * m_serror.
	 */
	protected void checkChild() {
		if(m_child != null)
	  		try {
	  			m_child.check();
	  			m_child.m_serror=null;
	  		} catch(IMException ime) {
	  			m_child.m_serror=ime.getMessage();
	  		}
	}
  
	/**
	 * Only maintable gets a custom control: a select with a "Views" group and a "Single tables"
	 * group, whose options are prefixed "view:" or "table:" to match what check() parses. The
	 * option equal to the current value is marked selected.
	 */
	protected String getFormElement(String tab,String propNev,Object propVal,String desc) {
		// Only if we have to create the one for the maintable property
		if(!MAINTABLE.equals(propNev)) return super.getFormElement(tab,propNev,propVal,desc); 
		if(desc == null) desc = propNev;
		String curVal = getProperty(propNev);
		StringBuffer output = new StringBuffer(tab+"<td>"+desc+": </td>\n");
		output.append(tab+"<td>\n");
		tab = indent(tab);
		output.append(tab+"<select id=\""+"rty_"+propNev+"\" name=\""+"rty_"+propNev+
				"\">\n");  
		tab = indent(tab);
		output.append(tab+"<optgroup label=\"Views:"+"\">\n");
		tab = indent(tab);
		for (int i = 0; i < VIEWS.size(); i++) {
			String nev="view:"+VIEWS.get(i);
	   		output.append(tab+"<option value=\"" + nev + "\"" +
	     		((nev.equals(curVal))?" selected":"") + "> " + nev + "</option>\n");
	  	}
	  	tab = unIndent(tab);
	  	output.append(tab+"</optgroup>\n");
	  	output.append(tab+"<optgroup label=\"Single tables:"+"\">\n");
	  	tab = indent(tab);
		for (int i = 0; i < IMBaseFieldManager.ALLTABLES.size(); i++) {
			String table=IMBaseFieldManager.ALLTABLES.get(i);
			try {
				// Tables for which staticGetIDField throws are left out of the list.
				IMBaseFieldManager.staticGetIDField(table);
			} catch (RuntimeException e) {continue;}
			String nev="table:"+table;
			output.append(tab+"<option value=\""+nev+"\""+((nev.equals(curVal))?" selected"
              :"")+"> "+nev+"</option>\n");
		}
		tab = unIndent(tab);
		output.append(tab+"</optgroup>\n");    		
	    tab = unIndent(tab);
	    output.append(tab+"</select>\n");
	    tab = unIndent(tab);
	    output.append(tab+"</td>\n");
      
	    return output.toString();
	}
  
  	public void bckChild(String ID) throws IMException
  	{
  		throw new RuntimeException("not yet implemented...");
  	}
  
  	/**
  	 * The maintable prefix decides the mode. "view:orders" gives m_sMainTable "orders" with
  	 * m_bSingleTable false, while "table:" strips six characters and sets single-table mode. An
  	 * empty or unprefixed value throws.
  	 */
  	public void check() throws IMException
  	{
  		checkProperties();
  
  		String prop=getProperty(MAINTABLE);
		if(prop == null || prop.length() == 0)
			throw new IMException("Missing required property \""+MAINTABLE+"\" in "+
					"DataSourceNester "+getID());
		if(prop.startsWith("view:")) {
		  	m_bSingleTable=false;
  			m_sMainTable=prop.substring(5);
	  		if(!VIEWS.contains(m_sMainTable))
    	    	throw new IMException("Invalid view ("+m_sMainTable+") in DataSourceNester "+getID());
	  	} else if(prop.startsWith("table:")) {
		  	m_bSingleTable=true;
	  		m_sMainTable=prop.substring(6);
	  		if(!IMBaseFieldManager.ALLTABLES.contains(m_sMainTable))
	    		throw new IMException("Invalid table ("+m_sMainTable+") in DataSourceNester "
	    				+getID());
	  	} else
	  		throw new IMException("Malformed \""+MAINTABLE+"\" property ("+prop+") in "+
	  				"DataSourceNester "+getID());
	  	// Any value other than exactly "true" switches global restrictions off.
	  	m_bApplyGlobalRestriction=("true".equals(getProperty(APPLYGLOBALRESTRICTIONS)));
	  	
		// as for the m_filters property
		String filters=getProperty(FILTERS, "");
		String subfilter;
		// Each collection is cleared before parsing so repeated check() calls don't pile up
		// entries.
		m_filters.clear();
		StringTokenizer st=new StringTokenizer(filters, "&");
		while(st.hasMoreTokens()) {
			subfilter=st.nextToken();
			// Each "&"-separated filter must have '=' at index 4. "name=J%20D" stores key "name"
			// with the decoded rest of the token as value.
			if(subfilter.indexOf('=') != 4)
				throw new IMException("Malformed filterPart ("+subfilter+") in DataSourceNester "+
						getID());
			m_filters.put(subfilter.substring(0,4), 
					Helper.htmlDecode(subfilter.substring(5)));
		}
		// as for the sorts<part> properties
		String sorts=getProperty(SORTS, "");
		String subsort;
		m_sorts.clear();
		st=new StringTokenizer(sorts, "&");
		while(st.hasMoreTokens()) {
			subsort=st.nextToken();
			// A sort token is exactly six characters: "a_" or "d_" plus a 4-character field, such
			// as "d_date".
			if(subsort.length() != 6 || !( subsort.startsWith("a_") || subsort.startsWith("d_")))
				throw new IMException("Malformed sortPart ("+subsort+") in DataSourceNester "+
						getID());
			m_sorts.add(subsort);
		}
		// as for the distincts<part> properties
		String distincts=getProperty(DISTINCTFIELDS, "");
		String subdistinct;
		m_distincts.clear();
		st=new StringTokenizer(distincts, ";");
		while(st.hasMoreTokens()) {
			subdistinct=st.nextToken();
			// Distinct fields are ";"-separated and each must be exactly 4 characters.
			if(subdistinct.length() != 4)
				throw new IMException("Malformed distinctPart ("+subdistinct+") in "+
						"DataSourceNester "+getID());
			m_distincts.add(subdistinct);
		}
		// The list name is used only for views. A non-empty name must point to an existing list
		// file, and an empty one clears the descriptor; in single-table mode the descriptor is
		// left as it was.
		if(!m_bSingleTable) {
			prop=getProperty(LISTNAME, "");
			if(prop.length() > 0) {
	  			int pint=LayoutDescriptor.getLD4Table(m_sMainTable).m_ilistType;
	  			m_listDescriptor=new ListDescriptor(pint,"",prop);
	  			File f=new File(m_listDescriptor.getFileName());
	  			if(!f.exists())
		  			throw new IMException("The list file ("+m_listDescriptor.getFileName()+"\") "+
		  				"referenced by DataSourceNester \""+getID()+"\" does not exist.");
  			} else
  				m_listDescriptor=null;
		}
		// When another part already uses this ID, this part's ID is cleared before the error is
		// thrown.
		String nev=getID();
		if(getRoot().getDescendant(nev, this) != null)
    	{
      		setID(null);
      		throw new IMException("Duplicate ID: \""+nev+"\"!");
    	}
    	checkChild();  	
  	}
  	
  	public void checkMandatory(Validator v)
  	{
  		if(m_child != null) m_child.checkMandatory(v);
  	}
  
	/**
	 * Builds the copy through the first declared constructor with the parent as its only argument.
	 * It copies the properties, deep-clones the child and picks the first free "<id> (n)" as the
	 * new ID. For example, with "X (0)" in use, a copy of "X" becomes "X (1)".
	 */
	public LayoutPart clone(LayoutPart parent) 
    	throws IllegalArgumentException, InstantiationException, IllegalAccessException, 
    		InvocationTargetException
  	{
		Object[] args={ parent };
		Constructor<?>[] ctor=this.getClass().getDeclaredConstructors();
    	DataSourceNester uj=(DataSourceNester) ctor[0].newInstance(args);
    	uj.properties=new Properties();
    	uj.properties.putAll(properties);
    	if(m_child != null) uj.m_child=m_child.clone(uj);
    	
    	int pintI=0;
    	while(isIDinUse(getID()+" ("+pintI+")", true))
			pintI++;
		try {
			uj.setID(getID()+" ("+pintI+")");
		} catch(IMException ime) {
			throw new RuntimeException(Helper.toString(ime));
		}
		return uj;
	}
  	
	public void fwdChild(String ID) throws IMException
  	{
  		throw new RuntimeException("not yet implemented...");
  	}
  
	/**
	 * The ID is appended as an XML comment after both the opening and closing tags.
	 */
	public String generateXML(String tab)
  	{
		String iD=(getID()==null)?"":"<!--"+getID()+"-->";
		String output = tab+"<datasourcenester"	+props2attribs(properties)+">"+iD+"\n";
		if(m_child != null)
			output=output+m_child.generateXML(indentXML(tab));
	    return output+tab+"</datasourcenester>"+iD+"\n";
  	}
  
 public List<LayoutPart> getChildren()
  {
    List<LayoutPart> output=new ArrayList<LayoutPart>();
    if(m_child != null) output.add(m_child);
    return output;
  }
  
	/**
	 * Editing mode draws a bordered table around the child's editor view. Other modes build the
	 * nested source, unless the container is in cached mode.
	 */
	public String getHtml(String tab,String mode,LayoutDataSource ds,String trStyle)
  	{
		if (mode.equals("xml editing"))
		{
			String firstRow="<tr><td class=\"extraFirstRow\">"
				+ getEditorPart(tab, ds.getSession(), trStyle) +"</td></tr>";
			StringBuffer output=new StringBuffer();
			String iD=(getID()==null)?"":"<!--"+getID()+"-->";
			// trW stays empty, so the child cell's attributes are just the border style.
			String trW="";
		    // 1, Table start
		    output.append(tab+"<table cellpadding=0 cellspacing=0");
		    tab=indent(tab);
			output.append(" id=\""+getID()+"_tr\"");
        
		    String borderThickness = " style=\""+"border: 4px outset "+
		    	getXMLBorderColor()+";\"";
		    
			output.append(" height=\"100%\"");
			output.append(" width=\"100%\">"+iD+"\n");
	
		    // 2. first row (general data of the Layout)
		    output.append(tab+firstRow);
        
		    //--- 3. second row (Table data of the Layout)
		    output.append(tab+"<tr>\n");
		    tab=indent(tab);
	
        	if ( m_child != null )
    		{
        		String tdW=trW;
        		if (borderThickness.length()>0) tdW+=borderThickness;
        		output.append(tab+"<td"+((tdW!=null && tdW.length()>0)?(" "+tdW):"")+">\n");
        		tab=indent(tab);
        		output.append(m_child.getHtml(tab,mode,ds,trStyle));
          	    tab=unIndent(tab);
        		output.append(tab+"</td>\n");
       		}
	
        	tab=unIndent(tab);
		    output.append(tab+"</tr>\n");
	
        	//--- 4, generate end of Table
		    tab=unIndent(tab);
        	output.append(tab+"</table>"+iD+"\n");
		    return output.toString();		
		} else 
		{
			if ( m_child != null )
			{
				// The child renders against the same container, which at this point holds the
				// nested source under this part's ID.
				if( !(ds instanceof ContainerDataSource))
					throw new RuntimeException("DataSourceNester can be used with "+
							"ContainerDataSource only.");
				ContainerDataSource cntds=(ContainerDataSource)ds;
				// In cached mode (OM_CACHED) no nested data source is built; the container is only
				// pointed at this nester's ID and main table, and nothing is removed afterwards.
				if(ContainerDataSource.OM_CACHED != cntds.getOperatingMode()) {
					// We create the used ds
					DBLayoutDataSource anotherDS=createDBLDS(ds.getSession()); 
					try {
						anotherDS.setRowIDs(m_listDescriptor, getSubstitutedFilters(ds), m_sorts, 
								m_bApplyGlobalRestriction, m_distincts);
					} catch(IMException ime) {
						Helper.DEBUG("DataSourceNester.getHtml", Helper.toString(ime));
						// The checked exception is logged in full and rethrown unchecked with only
						// its message, since getHtml declares no checked exceptions.
						throw new RuntimeException(ime.getMessage());
					}
					cntds.addDataSource(getID(), anotherDS,getDependingFields());
				} else {	
					cntds.setRepeatPointer(new SourcePointer(getID(), m_sMainTable), 0);
				}	
				// The source must stay registered until the child has finished, which is why
				// removal comes after this call.
				String retval=m_child.getHtml(tab, mode, ds, trStyle);
				if(ContainerDataSource.OM_CACHED != cntds.getOperatingMode())
					((ContainerDataSource)ds).removeDataSource(getID());
				return retval;
			} else
				return "";    
		}	
  	}
  	
	public String getPropertiesForm(String tab,IMSession session)
  	{
    	return getPropertiesForm(tab, session, VALIDPROPS, PROPSLIST, PROPNAMES);
  	}
  
  	/**
  	 * The part's own properties are validated and parsed before the child is initialised.
  	 */
  	public void init() throws IMException
  	{
    	check();
    	checkProperties();
    	if(m_child != null) m_child.init();
  	}

	/**
	 * Builds and registers a temporary source only when the container has none under this ID, and
	 * removes it afterwards only in that case. A source registered by the caller therefore
	 * survives.
	 */
	protected boolean isVisible(String mode, LayoutDataSource ds) {
		if(mode.equals("xml editing"))
			return true;
		if(m_child == null)
			return false;
		if(!(ds instanceof ContainerDataSource))
			throw new RuntimeException("DataSourceNester can be used with ContainerDataSource "+
					"only.");
		// The ds of this nester can be missing, so we create it when needed.
		boolean possibleMissing=((ContainerDataSource)ds).getDataSource(getID()) == null;
		if(possibleMissing) {
			// We create the used ds
			DBLayoutDataSource anotherDS=createDBLDS(ds.getSession());
			try {
				anotherDS.setRowIDs(m_listDescriptor, getSubstitutedFilters(ds), m_sorts, 
						m_bApplyGlobalRestriction, m_distincts);
			} catch(IMException ime) {
				Helper.DEBUG("DataSourceNester.getHtml", Helper.toString(ime));
				throw new RuntimeException(ime.getMessage());
			}
			((ContainerDataSource)ds).addDataSource(getID(), anotherDS, getDependingFields());
		}
		boolean retval=m_child.isVisible(mode, ds);
		if(possibleMissing)
			((ContainerDataSource)ds).removeDataSource(getID());
		return retval;
	}
	
	/**
	 * Attributes are consumed until ">" or "/>". A self-closing tag returns before check(), so its
	 * properties stay unparsed. Otherwise lines are read until the closing tag, skipping lines
	 * that getPart maps to no part.
	 */
	public void parseXML(String tartInput,BufferedReader br) throws IMException
	{
	    tartInput=tartInput.trim();
	    if(!tartInput.startsWith("<datasourcenester"))
	    	throw new IMException("Invalid inputline for a DataSourceNester: \""+tartInput+"\"");
	    tartInput=tartInput.substring("<datasourcenester".length()).trim();
	    while(!tartInput.startsWith(">") && !tartInput.startsWith("/>"))
	      tartInput=parseAttribute(tartInput,properties,null);
	    if(tartInput.startsWith("/>")) return; // Self-closing tag, there is no child
	    check();
	    try 
	    {
	      tartInput=readLine(br).trim();
	      while(!tartInput.equals("</datasourcenester>"))
	      {
	      	LayoutPart child=getPart(tartInput, this);
	      	if(child != null) 
	      	{
	      		if(m_child != null)
	      			throw new IMException("Only one child allowed in a DataSourceNester");
	      		m_child=child;
	      		child.parseXML(tartInput, br);
	      	}
	        tartInput=readLine(br).trim();
	      }
	    } catch(IOException ioe) {
	    	// An IOException from readLine is reported as an unterminated element.
	    	throw new IMException("Unterminated datasourcenester "+getID()+": "+ioe.getMessage());
	    }
	}
	
	/**
	 * Only clears the child when the given ID matches the child's; otherwise nothing changes.
	 */
	public void removeChild(String ID) throws IMException
  	{
  		if(m_child != null && ID.equals(m_child.getID()))
  			m_child=null;
  	}
  
	/**
	 * The nester has no messages of its own, so the check goes to the child, if there is one.
	 */
	public void checkErrorMessages() throws IMException
  	{
  		if(m_child != null)
  			m_child.checkErrorMessages();
  	}
}
