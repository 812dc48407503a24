/*
 * Server-side helpers for web pages that browse DICOM media, either local devices named in
 * dicomMedia.cfg or SMB shares on the requesting client's machine. Remote work runs the external
 * remotedir.asr script from ASROOT with HOME and USER set: getHostProps finds the client's host
 * name and workgroup, getAuthInfo reads stored credentials from the session, and getSambaShares
 * and addMountPoint build on both to list and mount shares. getMountPoint maps a share name to a
 * local path, and getBrowserView renders a breadcrumb and subdirectory picker for a path under it.
 * doRedirection shows a message, waits, then re-posts the current request.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.exception.IMSambaAuthRequiredException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.RunCommandResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class DicomDirToolbox {

	/**
	 * The message is flushed before sleeping so the browser shows it during the wait; the request
	 * is then re-posted through an auto-submitting form that carries every parameter except cOper
	 * and cGr.
	 */
	public static void doRedirection( IMSession imsess, String msg, long howLong) throws IOException {
		imsess.out.println("<html><body><center><br><br>"+
			"<h3>"+msg+"</h3>"+
			"</center>\n");
		imsess.out.flush();
		// An interrupt only shortens the wait; the redirect still follows.
		try{	Thread.sleep( howLong);
		}catch(InterruptedException xx){}
		imsess.out.println("<form name=\"redirectForm\" method=post>\n");
		imsess.out.println( new IMRequest( imsess.request).passAsFormExcept("cOper,cGr") );
		imsess.out.println("</form>\n");
		imsess.out.println("<script language=\"JavaScript\">\n");
		imsess.out.println("self.document.redirectForm.submit();\n");
		imsess.out.println("</script>\n"+
			"</body></html>");
	}


	public static String getBrowserView( IMSession imsess, String shareName, String basePath ) {
		StringBuffer sb = new StringBuffer("");;
		String mountPoint = getMountPoint( imsess, shareName);
		String subDirectory = basePath;
		
		while( mountPoint.endsWith("/") )  mountPoint = mountPoint.substring( 0, mountPoint.length() - 1 );
		// Any ".." segment resets the view to the share root, e.g. "a/../b" becomes "".
		if( hasParentReference( subDirectory) )  subDirectory = "";
		// Normalizes "x/y/" to "/x/y"; the root "" becomes "/" and is then trimmed back to "",
		// which the breadcrumb treats as the root.
		if( !subDirectory.startsWith("/") )  subDirectory = "/" + subDirectory;
		while( subDirectory.endsWith("/") )  subDirectory = subDirectory.substring( 0, subDirectory.length() - 1 );
		sb.append("<TABLE border=1 cellpadding=0 cellspacing=0 width=\"100%\">\n");
		sb.append("<form method=get name=\"browserForm\">\n");
		sb.append( "<input type=hidden name=\"cSubDir\" value=\"/\">\n");
		sb.append( "<input type=hidden name=\"cContext\" value=\""+imsess.imRequest.m_context+"\">\n");
		sb.append( "</form>\n" );
		sb.append( "<TR class=BgShadow>\n" );
		sb.append( "<TD width=\"100%\"><BR><TABLE border=0 width=\"100%\"><TR>\n");
		// At the root the share name is plain text; inside a subdirectory it becomes a link back
		// to "/".
		sb.append( "<TD>&nbsp;&nbsp;<nobr><b>//" + ( subDirectory.length() > 0 ? getBrowserDirLine( shareName, "/" ) : Helper.htmlEncode( shareName ) ) + "</b><i>\n" );

		// Every segment except the last links to its accumulated path, e.g. "/a/b/c" yields links
		// a (/a) and b (/a/b) followed by plain c.
		StringTokenizer stKey = new StringTokenizer( subDirectory, "/");
		String partialDir = "";
		while( stKey.hasMoreTokens() ) {
			String partDir = stKey.nextToken();
			partialDir += "/" + partDir;
			if( stKey.hasMoreTokens() ) sb.append( "/" + getBrowserDirLine( partDir, partialDir ) );
			else sb.append( "/" + Helper.htmlEncode( partDir ) );
		}
		sb.append( "</i></nobr></TD>\n" );
		List subDirList = new ArrayList();
		File subDir = new File( mountPoint + subDirectory);
		boolean dicomDirFound = false;
		// One pass collects subdirectories and notes whether any entry is named "dicomdir" in any
		// case, whether file or directory.
		if( subDir.isDirectory() ) {
			String[] subDirs = subDir.list();
			if( subDirs != null) 
				for( int dircount = 0;dircount < subDirs.length;dircount++) {
					if( subDirs[dircount].toLowerCase().equals("dicomdir"))  dicomDirFound = true;
					if( new File( mountPoint + subDirectory + "/" + subDirs[dircount] ).isDirectory() )  subDirList.add( subDirs[dircount] );
				}
		}
		// Picking an entry submits the full path, e.g. "/a/scans", to dicomdir.jsp as cSubDir.
		if( !subDirList.isEmpty() ) {
			sb.append("<TD>\n");
			sb.append("<form method=get action=\"/archive/dicomdir.jsp\" name=\"chDirForm\">\n");
			sb.append("<SELECT NAME=\"cSubDir\" onChange='self.document.chDirForm.submit();'>\n");
			sb.append("<option value=\"\" selected>-- Select Subdirectory --\n");
			for(int dircount = 0; dircount < subDirList.size(); dircount++) {
				String revolverEntry = ( String) subDirList.get( dircount);
				sb.append("<option value=\"" + Helper.htmlEncode( subDirectory + "/" + revolverEntry ) + "\">" + Helper.htmlEncode( revolverEntry ) + "\n");
			}
			sb.append("</select>\n");
			sb.append("<input type=hidden name=\"cContext\" value=\""+imsess.imRequest.m_context+"\">\n");
			sb.append("</form>\n" );
			sb.append("</TD>\n");
		}
		sb.append( "</tr></table><br></td></tr></table>\n" );
		// "EMPTY" appears only when there are no subdirectories and no DICOMDIR entry.
		if( subDirList.isEmpty() && !dicomDirFound ) {
			sb.append( "<TABLE border=1 cellpadding=0 cellspacing=0 width=\"100%\">\n" );
			sb.append( "<TR class=BgShadow>\n" );
			sb.append( "<TD width=\"100%\"><center><H1>EMPTY</H1></center>\n" );
			sb.append( "</td></TR></table>\n" );
		}
		return sb.toString();
	}


	private static boolean hasParentReference( String path) {
		StringTokenizer st = new StringTokenizer( path, "/");
		while( st.hasMoreTokens() ) {
			if( "..".equals( st.nextToken() ) )  return true;
		}
		return false;
	}


	/**
	 * The link stores the path, protected and then HTML-encoded, in browserForm's hidden cSubDir
	 * and submits that form.
	 */
	private static String getBrowserDirLine( String dir, String subDir) {
		return "<a href=\"JavaScript:self.document.browserForm.cSubDir.value="+Helper.htmlEncode( "\""+Helper.protect( subDir )+"\"" )+";self.document.browserForm.submit();\">"+Helper.htmlEncode( dir )+"</a>\n";
	}
	

	/**
	 * Runs gethostbyip and parses output lines "key=value" with case-insensitive keys; only
	 * hostname and workgroup are kept, and a missing key leaves "". A nonzero exit throws
	 * IMException.
	 */
	public static String[] getHostProps( String hostIP) throws IMException {
		String[] res = new String[2];
		res[0] = "";   // Host Name
		res[1] = "";   // Domain Name (Workgroup)

		String[] cmd = new String[4];
		cmd[0] = IMEnv.getEnv("ASROOT");
		cmd[1] = "remotedir.asr";
		cmd[2] = "gethostbyip";
		cmd[3] = hostIP;
		String[] env = new String[2];
		env[0] = "HOME=" + IMEnv.getEnv("HOME");
		env[1] = "USER=" + IMEnv.getEnv("USER");
		RunCommandResult retVal = Helper.runCommandEx( cmd, env);
		if( retVal.getExitCode() != 0 )
			throw new IMException( "getHostByIP failed for "+hostIP+": "+retVal.getExitCode()+"_"+retVal.getError()+"_"+retVal.getOutput()+" \""+cmd[0]+"\"");

		StringTokenizer st = new StringTokenizer( retVal.getOutput(), "\n");
		while (st.hasMoreTokens() ) {
			// Splitting on "=" keeps only the text up to the next "=", e.g. "workgroup=A=B" gives
			// "A".
			StringTokenizer st2 = new StringTokenizer( st.nextToken(), "=");
			if( st2.hasMoreTokens() ) {
				String key = (st2.nextToken()).toLowerCase();
				if( st2.hasMoreTokens() ) {
					if( "hostname".equals( key ) ) {
						res[0] = st2.nextToken();
					}else{
						if( "workgroup".equals( key ) )  res[1] = st2.nextToken();
					}
				}
			}
		}
		return res;
	}
	

	/**
	 * Reads the name and password stored under encodeByRty keys built from a share-specific
	 * prefix; if both are empty it retries once with the general "samba_auth_" prefix, which ends
	 * the recursion. A null or empty share name uses the general prefix directly.
	 */
	public static String[] getAuthInfo( IMSession imsess, String shareName) {
		String[] retVal = new String[2];
		retVal[0] = "";
		retVal[1] = "";
		String cookiePrefix = "samba_auth_";
		if( shareName != null && shareName.length() > 0 ) cookiePrefix = "samba_" + shareName + "_auth_";
		String keyName = Helper.encodeByRty( cookiePrefix + "name");
		String keyPass = Helper.encodeByRty( cookiePrefix + "pass");
		if( imsess.sessionStuff.get( keyName) != null )  retVal[0] = (String) imsess.sessionStuff.get( keyName);
		if( imsess.sessionStuff.get( keyPass) != null )  retVal[1] = (String) imsess.sessionStuff.get( keyPass);

		if( retVal[0].equals("")    &&
				retVal[1].equals("")    &&
				!"samba_auth_".equals(cookiePrefix) )
			return getAuthInfo( imsess, "");

		return retVal;
	}

	public static IMProperties getSambaShares( IMSession imsess) throws  IMSambaAuthRequiredException, IMException {
		IMProperties retVal = new IMProperties();
		String[] userData = getAuthInfo( imsess, null);
		String user = userData[0];
		String pass = userData[1];
		String remoteAddr = imsess.request.getRemoteAddr();
		String[] hostProps = getHostProps( remoteAddr);
		String hostName = hostProps[0];
		String hostWorkgroup = hostProps[1];
		// User and password are appended only when both are non-empty; otherwise the script runs
		// with six arguments.
		int addArgCount = 6;   // asroot + remotedir.asr + getsharelist + hostName + hostWorkgroup + remoteAddr
		if( user != null && user.length() > 0 && pass != null && pass.length() > 0 ) addArgCount += 2; // + user + password
		String[] cmdarg = new String[addArgCount];
		cmdarg[0] = IMEnv.getEnv("ASROOT");
		cmdarg[1] = "remotedir.asr";
		cmdarg[2] = "getsharelist";
		cmdarg[3] = hostName;
		cmdarg[4] = hostWorkgroup;
		cmdarg[5] = remoteAddr;
		if( addArgCount > 6 ) {
			cmdarg[6] = user;
			cmdarg[7] = pass;
		}
		String[] env = new String[2];
		env[0] = "HOME=" + IMEnv.getEnv("HOME");
		env[1] = "USER=" + IMEnv.getEnv("USER");
		RunCommandResult cmdResults = Helper.runCommandEx( cmdarg, env);

		if( cmdResults.getExitCode() != 0 ) {
			StringBuffer errstr1 = new StringBuffer("");
			for( int cmdcount = 0; cmdcount < cmdarg.length; cmdcount ++) {
				errstr1.append(cmdarg[cmdcount] + " ");
			}
			String errorStr = cmdResults.getError();
			// Logon or access-denied errors ask for general credentials (null share); every other
			// nonzero exit throws IMException.
			if(errorStr != null && (errorStr.indexOf("NT_STATUS_LOGON_FAILURE") != -1 || errorStr.indexOf("NT_STATUS_ACCESS_DENIED") != -1)) {
				throw new IMSambaAuthRequiredException( null, imsess);
			}else{
				if( errorStr != null ) throw new IMException( "Getting list of shares failed, error message was: " + errorStr);
				else throw new IMException("Getting list of shares failed for an unknown reason.");
			}
		}

		// Share lines are read from the script's error stream: a line counts when the text after
		// column 16 starts with "Disk", the name is the trimmed first 16 characters, and names
		// ending in "$" are skipped, e.g. "Images          Disk" gives Images.
		StringTokenizer st = new StringTokenizer( cmdResults.getError(), "\n");
		while( st.hasMoreTokens() ) {
			String s = st.nextToken();
			String sharePath = "";
			if( s.indexOf("Disk") < 0 )  continue;
			if( s.substring(16).trim().startsWith("Disk") ) {
				String shareName = s.substring(0,16).trim();
				if( shareName.endsWith("$") )  continue;
				// Every share maps to the same value, "/mnt/" plus the client address.
				retVal.setProperty( shareName, "/mnt/" + remoteAddr);
			}
		}
		return retVal;
	}
	

	/**
	 * Falls back to a single CD entry at /mnt/cdrom when the config yields no entries.
	 */
	public static IMProperties getLocalShares() {
		IMProperties retVal = new IMProperties();
		retVal.recRead( IMEnv.getEnv("ARCHIVE_VAR") + "/dicomMedia.cfg");
		if( retVal.isEmpty() )  retVal.setProperty( "CD", "/mnt/cdrom" );
		return retVal;
	}


	public static boolean isShareLocal(String shareName) {
		return getLocalShares().containsKey( shareName);
	}
	

	/**
	 * A local share returns its configured path; any other name becomes /mnt/<client
	 * address>_<encodeByRty(share)>, the same directory name addMountPoint passes as the local
	 * mount name.
	 */
	public static String getMountPoint( IMSession imsess, String shareName) {
		IMProperties locShares = getLocalShares();
		String shareData = locShares.getProperty(shareName);
		if( shareData != null )  return shareData;
		String remoteAddr = imsess.request.getRemoteAddr();
		return "/mnt/" + remoteAddr + "_" + Helper.encodeByRty(shareName);
	}
	

	/**
	 * Runs delmountpoint for the client address, then addmountpoint for the share. It returns null
	 * on success and a message on ordinary failure, and throws IMSambaAuthRequiredException for
	 * this share on logon or access-denied errors.
	 */
	public static String addMountPoint( IMSession imsess, String shareName) throws IMException {
		String retStr = null;
		String remoteAddr = imsess.request.getRemoteAddr();
		String[] hostProps = getHostProps( remoteAddr);
		String hostName = hostProps[0];
		String hostWorkgroup = hostProps[1];
		String[] userData = getAuthInfo( imsess, shareName);
		String user = userData[0];
		String pass = userData[1];
		String[] remDirCall = new String[4];
		remDirCall[0] = IMEnv.getEnv("ASROOT");
		remDirCall[1] = "remotedir.asr";
		remDirCall[2] = "delmountpoint";
		remDirCall[3] = remoteAddr;
		String[] env = new String[2];
		env[0] = "HOME=" + IMEnv.getEnv("HOME");
		env[1] = "USER=" + IMEnv.getEnv("USER");
		// The result of delmountpoint is overwritten below without being checked.
		RunCommandResult results = Helper.runCommandEx( remDirCall, env);
		int addArgCount = 9;   // asroot + remotedir.asr + addmountpoint + remoteAddr + smb + mount_local + mount_remote + remoteAddr + hostWorkgroup
		// Only a non-empty user name adds user and password; the password may still be empty.
		if( user.length() > 0) addArgCount += 2; // + user + password
		String[] cmdarg = new String[addArgCount];
		cmdarg[0] = IMEnv.getEnv("ASROOT");
		cmdarg[1] = "remotedir.asr";
		cmdarg[2] = "addmountpoint";
		cmdarg[3] = remoteAddr;
		cmdarg[4] = "smb";
		cmdarg[5] = remoteAddr + "_" + Helper.encodeByRty( shareName);
		// Spaces in the share name become "\040", the octal escape that mount tables use for a
		// space.
		cmdarg[6] = "//" + hostName + "/" + mellevex.util.Helper.replace( shareName," ","\\040");
		cmdarg[7] = remoteAddr;
		cmdarg[8] = hostWorkgroup;
		if( addArgCount > 9 ) {
			cmdarg[9] = user;
			cmdarg[10] = pass;
		}
		results = Helper.runCommandEx( cmdarg, env);
		if( results.getExitCode() != 0 ) {
			StringBuffer bf = new StringBuffer("");
			// the password (index 10) is masked in the log
			for( int i = 0; i < cmdarg.length; i++)  bf.append( (i == 10 ? "***" : cmdarg[i]) + " ");
			Helper.DEBUG("DicomDirToolbox:addMountPoint" , "command\"" + bf + "\" returned " + results.getExitCode() + " (" + results.getError() + "_" + results.getOutput() + ")"  );
			String errorStr = results.getError();
			if( errorStr != null && (errorStr.indexOf("NT_STATUS_LOGON_FAILURE") != -1 || errorStr.indexOf("NT_STATUS_ACCESS_DENIED") != -1 ) ) {
				throw new IMSambaAuthRequiredException( shareName, imsess);
			}else{
				// This script error is reported as probably missing media in a removable device.
				if( errorStr != null && errorStr.indexOf("Can't list remote directory!") > -1 ) {
					retStr = "Can't list directory! <br>\nPossible reason: no media in removabe device.";
				}else{
					if( errorStr != null && errorStr.length() > 0 )	retStr = "Mounting share failed: \n" + errorStr;
					else retStr = "Mounting share failed for an unknown reason.";
				}
			}
		}
		return retStr;
	}

}
