/*
 * Builds the text-file content of a user-list table, one line per list file that the requesting
 * user may see. The constructor resolves rights: static users get full rights and admin status,
 * while others read RIGHTS from the access table and count as admin when it contains 'A'.
 * createTextFile then gathers the owners: a non-admin gets itself plus its own group, and an admin
 * gets all users, "@system" and all groups, each passed through the LUSR filter. For each owner it
 * lists the sorted .rec files, writes a line with owner, list name, an optional count marker and
 * the action states, then sets the fields and default sort.
 */
package mellevex.imtables;

import mellevex.actions.UserList;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.jsputil.FilterClauseToolbox;
import mellevex.lists.GenericUserList;
import mellevex.lists.ListDescriptor;
import mellevex.tables.TableDescriptor;
import mellevex.types.IMType;
import mellevex.types.flag.IMTypeur;
import mellevex.util.FilterNames;
import mellevex.util.Helper;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.LinkedList;

public class UserListResult extends TextFileResult {

	/**
	 * List type, used to locate the list folders; the static helpers below always use type 0
	 * instead.
	 */
	int m_ilistType;
	String m_user;
	/**
	 * Rights string of the requesting user; it is passed to UserList to decide the action states.
	 */
	String m_rights;
	boolean m_admin;
	private final boolean m_showCounts;

	public UserListResult( TableDescriptor descriptor, String user, int ilistType,
		boolean showCounts) {
		super( descriptor);
		m_showCounts = showCounts;
		m_ilistType = ilistType;
		// Static users skip the database lookup and receive full rights.
		if( IMSession.isStatic( user)) {
			m_admin = true;
			m_user = user;
			m_rights = IMTypeur.fullRight();
		}else{
			m_user = user;
			PreparedStatement st = null;
			try{
				st = IMEnv.getDB().prepareStatement("SELECT RIGHTS FROM "+IMEnv.getEnv("ACCESSTBL")+
					" WHERE ID=?");
				st.setString( 1, m_user);
				ResultSet rs = st.executeQuery();
				// An unknown user returns before objectInit; m_rights stays null and m_admin
				// false.
				if( ! rs.next() ) {
					DEBUG("List User not found!");
					return;
				}
				m_rights = rs.getString("RIGHTS");
			}catch( Throwable t){
				DEBUG("Constructor SQL Error: "+t.getMessage());
				return;
			}finally{
				closeStatement( st);
			}
			// Admin when the rights string contains 'A' anywhere, e.g. "RWA" gives true and "RW"
			// gives false.
			m_admin = m_rights.indexOf('A')!=-1; 
		 }
		super.objectInit();	
	}
	
	
	/**
	 * Returns list file names of one owner sorted case-insensitively; a missing folder is created
	 * and yields an empty array, so a new owner simply has no lines.
	 */
	private String[] sortedListFiles( String listUser) {
		File lf = new File( GenericUserList.getListFolderName( m_ilistType, listUser));
		if( !lf.exists()) {
			lf.mkdir();
			return new String[0];
		}else{
			String[] recs = lf.list( new FilterNames(".rec", 2) );
			Helper.sortCaseInSensitive( recs);
			return recs;
		}
	}
	
	
	/**
	 * Counts elements of a type-0 list, independent of any instance's list type.
	 */
	public static int studyCounter( String listUser, String listName) {
		return GenericUserList.countListElements( new ListDescriptor( 0, listUser, listName));
	}

	/**
	 * Returns null when the user has no ".access" file, otherwise the filter clause read from it.
	 */
	public static String getGlobalRestrictionClause( String user) {
		String lf = GenericUserList.getListFileName( 0, user, ".access");
		return new File( lf).exists() ? FilterClauseToolbox.getFilterClause( lf) : null;
	}

	
	protected boolean createTextFile() {
	
		// The LUSR filter only narrows the admin's owner list; a non-admin always sees just itself
		// and its group.
		String userFilter = m_descriptor.getFilters().getProperty("LUSR");
		StringBuffer sb = new StringBuffer();
		java.util.List allUsers = new LinkedList();
		
		if( !m_admin ) {
			allUsers.add( m_user);
			PreparedStatement st = null;
			try{
				st = IMEnv.getDB().prepareStatement("SELECT AGROUP FROM "+IMEnv.getEnv("ACCESSTBL")+ " WHERE ID=?");
				st.setString( 1, m_user);
				ResultSet rs = st.executeQuery();
				if( rs.next() ) {
					// Groups are stored with a "#" prefix, the same form the admin branch uses, so
					// both branches build one naming scheme for list folders.
					allUsers.add( "#"+rs.getString("AGROUP") );
				}
				rs.close();
				
			}catch( Throwable t){
				DEBUG("Constructor Error: "+t.getClass()+" : "+t.getMessage());
				return false;
			}finally{
				closeStatement( st);
			}
		
		}else{
	
			// GET ALL USERS
			Statement st = null;
			try{
				st = IMEnv.getDB().createStatement();
				ResultSet rs = st.executeQuery("SELECT ID FROM "+IMEnv.getEnv("ACCESSTBL") );
				while( rs.next() ){
					String usrn = rs.getString("ID");
					// Filter matching uses the PN type's isMatching on the raw user ID.
					if( userFilter!=null && !IMType.getTypeFor("PN").isMatching(userFilter, usrn, false) )
						 continue; // restrict display
					allUsers.add(usrn);
				}
				rs.close();
					
				// "@system" is not in the access table, so it is added by hand when no filter is
				// set or the filter matches it.
				if( userFilter==null || IMType.getTypeFor("PN").isMatching(userFilter, "@system", false) )
					allUsers.add("@system");
					
				// GET ALL GROUPS
				st.close();
				// The statement is closed and re-created for the groups query; the finally block
				// closes whichever statement is current.
				st = IMEnv.getDB().createStatement();
				rs = st.executeQuery("SELECT ID FROM "+IMEnv.getEnv("GROUPSTBL") );
				while( rs.next() ){
					String gname = "#"+rs.getString("ID");
					if( userFilter!=null && !IMType.getTypeFor("PN").isMatching(userFilter, gname, false) )
						 continue; // restrict display
					allUsers.add( gname );
				}
				rs.close();
				
			}catch( Throwable t){
				DEBUG("Constructor Error: "+t.getClass()+" : "+t.getMessage());
				return false;
			}finally{
				closeStatement( st);
			}
		}
		
		HashSet existingLists = new HashSet();

		// lists of the current user: for non-admins, other users' lists
		// with the same name are not shown.
		String[] lf = sortedListFiles( m_user );		
		for( int i=0; i<lf.length ; i++)
			existingLists.add( lf[i]);
		
		// One UserList is reused; setUser and setList must run before getActionsStates so each
		// line reflects its own owner and list.
		UserList actions = new UserList();
		actions.setListUserRights( m_rights);
		String listFile = null;

		String[] acc = (String[]) allUsers.toArray( new String[0]);
		// Owners are sorted case-insensitively, so output lines are grouped by owner in that order
		// and by list name within each owner.
		acc = Helper.sortCaseInSensitive( acc);					
		
		for( int i=0; i<acc.length ; i++) {
			actions.setUser( acc[i] );				
			lf = sortedListFiles( acc[i]);
			for( int i2=0 ; i2<lf.length ; i2++) {
				// do not show DOT (.) lists unless admin
				if( m_admin || !lf[i2].startsWith(".") )
				if( m_admin || acc[i].equals( m_user) || !existingLists.contains( lf[i2]) ) {
						
					// Strips the four-character ".rec" suffix, e.g. "Work.rec" becomes "Work";
					// setList receives this name before any empty-name substitution.
					listFile = lf[i2] ;
					listFile = listFile.substring( 0, listFile.length()-4);
					actions.setList( listFile );

					// A file named just ".rec" gives an empty name; it is written as tab-dot-tab
					// so the space-separated line still has a second token.
					if( "".equals(listFile) ) listFile="\t.\t";
					// Line layout: encoded owner, space, encoded list name, then " #" when counts
					// are shown, then the action states and a newline.
					sb.append( Helper.URLEncode(acc[i]) + ' ' + Helper.URLEncode(listFile) );
					if( m_showCounts ) sb.append( ' ' + "#" );
					sb.append( actions.getActionsStates() + '\n' );
				}
			}
		}
		
		// Written to TMP/txt.<resultID>.content, where the text-file result reads its content.
		Helper.writeTextFile( IMEnv.getEnv("TMP") + "/txt." + m_resultID + ".content", sb.toString());
	
		String[] fields = ((IMFieldManager)m_fieldManager ).getFields();
		m_metaData.setFields( fields);
		// Default sort is a_LUSR, then a_LLST.
		m_metaData.setSorts( new String[]{ "a_LUSR", "a_LLST" } );

		return true;		
	}



	/**
	 * Owner and list name together identify a row, since list names repeat across owners.
	 */
	public String[] getIDFields() {
		return new String[] { "LUSR", "LLST" };
	}


	public int getListType() {
		return m_ilistType;
	}

}
