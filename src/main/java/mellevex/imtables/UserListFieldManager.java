/*
 * Describes the columns of a table that lists user lists: user ID, list name, an optional item
 * count, then one column per action reported by a UserList. Each column's field ID keys a
 * DBFieldDescriptor in m_fieldDescriptors, while m_fid keeps the same IDs in column order for
 * getFields. Rendering picks an IMType from the field ID and its VR and lets that type format the
 * value. The item count column is typed INT and can't be sorted or filtered; every other column is
 * CHAR.
 */
package mellevex.imtables;

import mellevex.actions.UserList;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.tables.Result;
import mellevex.types.IMType;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class UserListFieldManager extends IMFieldManager {
	
	/**
	 * Field IDs in column order: LUSR, LLST, LITM only when sizes are shown, then the action FIDs
	 * in the order UserList returns them.
	 */
	String[] m_fid;

	public UserListFieldManager( IMSession imsess, UserList actions) {
		super(IMEnv.getEnv("FIELDSTBL"), IMEnv.getEnv("TYPESTBL"),"UsersLists");
		// Only the exact request value "true" for cShowSizes adds the item-count column; a missing
		// parameter or any other value leaves it out.
		boolean showSizes = "true".equals( imsess.imRequest.getVal("cShowSizes") ) ;
		m_filterMode = 0;
		
		m_fieldDescriptors = new Hashtable();
				
		// The two arrays are read by the same index, and the loop below is bounded by the FID
		// array, so the name array must be at least as long.
		String[] lactname = actions.getActionsNameArray();
		String[] lactfid = actions.getActionsFIDarray();
		
		
		// Three parallel lists (field ID, display name, VR); index i in each describes one column.
		List df = new Vector();
		List dfname = new Vector();
		List dfvr = new Vector();
		
		df.add("LUSR");
		dfname.add("User ID");
		dfvr.add("ui");
	
		df.add("LLST");
		dfname.add("List Name");
		dfvr.add("LO");
	
		if( showSizes ){
			df.add("LITM");
			dfname.add("#Items");
			dfvr.add("IS");
		}
	
		for(	int i=0 ; i<lactfid.length ; i++) {
			df.add( lactfid[i]);
			dfname.add( lactname[i]);
			dfvr.add( "ac");
		}
	
		
		// Every descriptor gets these same defaults (empty strings, the UsersLists table, max
		// length 64, no flags); only the display name and VR differ per column.
		String idb = "";
		String imtype = "";
		String dicomTag = "";
		String ldap = "";
		String width = "";
		Set tables = new HashSet();
		tables.add( "UsersLists");
		String maxLength = "64";
		int flags = 0;

		
		for( int i=0 ; i<df.size() ; i++) {
			DBFieldDescriptor fd = new DBFieldDescriptor( idb,imtype,
				(String)dfname.get(i),(String)dfvr.get(i),
				dicomTag,ldap,width,tables,maxLength,flags);
			
			// Keyed by field ID, so a repeated action FID replaces the earlier descriptor, yet it
			// still appears twice in m_fid.
			m_fieldDescriptors.put( df.get(i), fd);
		}
		
		m_fid = (String[])df.toArray( new String[df.size()]);
		
	}

	public String[] getFields() {
		return m_fid;
	}
	
	/**
	 * Builds a UserList from the session's regRights so the action columns returned match what
	 * that user may do.
	 */
	public static String[] getFields( IMSession imsess) {
		UserList actions = new UserList();
		actions.setListUserRights( imsess.regRights);
		UserListFieldManager mgr = new UserListFieldManager( imsess, actions);
		return mgr.getFields();
	}

	/**
	* The item count is an integer, all other fields are character data.
	*/
	public String getIMDbType( String fid) {
		if( "LITM".equals( fid) ) return "INT";
		return "CHAR";
	}

	public String getTableName( String fid) {
		return "UsersLists";
	}

	/**
	 * Null or empty values render as a non-breaking space; otherwise the IMType for this field ID
	 * and VR does the formatting.
	 */
	public String display( String value, String fid, Result result, Properties options, IMSession imsess) {
		String nbsp = "&nbsp;";
		if( value == null || "".equals( value) ) return nbsp;
		IMType t = IMType.getTypeFor( fid, this.getVR(fid));
		return t.displayField( value, fid, result, options, imsess);
	}

	public String display( String[] value, String fid, Result result, Properties options, IMSession imsess) {
		if( value == null ) return "&nbsp;";
		// Only the first element is shown, so callers must pass a null or at least one element.
		return display( value[0], fid, result, options, imsess);
	}

	public boolean isSortable( String fid) {
		return !"LITM".equals( fid);
	}
	
	public boolean isFilterable( String fid) {
		return !"LITM".equals( fid);
	}
	
}
