/*
 * Frees disk space by deleting old studies when the data filesystems fall short of a free-space
 * target. runCommand reads thresholds from the environment and limit.conf. It parses the disk_info
 * report through parseDiskInfo into a section → filesystem → Properties map and derives how much
 * space must be reclaimed. It then walks unfoldered studies older than the purge limit, oldest
 * first, and asks isStudyDeletable.sh about each. It measures each study's directories with du and
 * deletes through StudyRemover until the measured total reaches the target. setKeepReports must
 * run before deleteStudy because it chooses between full and partial removal.
 */
package mellevex.util;

import mellevex.dcprocessing.StudyRemover;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

public class MakeSpaceTask extends IMScript
{

  /**
   * Section headers and per-filesystem keys of the disk_info file; the section names double as
   * keys of the outer map parseDiskInfo returns.
   */
  public static final String CACHE     = "CACHE";
  public static final String PROCESSED = "PROCESSED";
  public static final String DATA      = "DATA";
  public static final String TOTAL     = "TOTAL";
  public static final String USED      = "USED";
  public static final String MYUSED    = "MYUSED";
  public static final String FREE      = "FREE";
  
  /**
   * Both fields are set together by setKeepReports; m_reportRules is non-null exactly when
   * m_keepReports is true.
   */
  boolean      m_keepReports = false;
  Vector<String>  m_reportRules = null;
  
  /**
   * A header line without '=' must be exactly "CACHE:", "PROCESSED:" or "DATA:", and "FS=" selects
   * the filesystem that the following key lines describe. For example, "DATA:", "FS=/dev/sda1",
   * "TOTAL=1000", "MYUSED=20", "MYUSED=30" yields {DATA={/dev/sda1={TOTAL=1000, MYUSED=50}}}.
   */
  public static Map<String,Map<String,Properties>> parseDiskInfo() throws IMException
  {
   	String fileName = IMEnv.getEnv("VAR")+"/disk_info";

    Map<String,Map<String,Properties>> info = new HashMap<String,Map<String,Properties>>();

   	StringTokenizer lineTokenizer = new StringTokenizer(Helper.readTextFile(fileName), "\n");

   	// StringTokenizer skips empty tokens, so blank lines are not counted and the line numbers in
   	// error messages count only non-empty lines.
   	int n = 0;
   	String section = null;
   	String device = null;
   	while (lineTokenizer.hasMoreTokens())
   	{
   	  String line = lineTokenizer.nextToken();

   	  n++;
   	  if (line.indexOf('=')==-1)
   	  {
   	  	// Any header switch clears the current filesystem, so a key line after a header but before
   	  	// "FS=" fails at the device check.
   	  	if (line.equals(CACHE+":"))
   	  	{ device = null; section = CACHE; }
   	  	else if(line.equals(PROCESSED+":"))
   	  	{ device = null; section = PROCESSED; }
   	  	else if (line.equals(DATA+":"))
   	  	{ device = null; section = DATA; }
   	  	else throw new IMException("It seems that "+fileName+" contains corrupted data (line #"+n+")");

   		// A section with no filesystems still gets an empty map, so lookups of that section by
   		// runCommand return a map rather than null.
   		if (!info.containsKey(section)) info.put(section, new HashMap<String,Properties>());

   		continue;
   	  }

   	  if (section==null) throw new IMException("It seems that "+fileName+" contains corrupted data (line #"+n+")");


   	  Map<String,Properties> diskDescription = info.get(section);

   	  if (line.startsWith("FS="))
   	  {
   	  	device = line.substring(3);
   	  	continue;
   	  }

   	  if (device==null) throw new IMException("It seems that "+fileName+" contains corrupted data (line #"+n+")");

   	  if (!diskDescription.containsKey(device)) diskDescription.put(device, new Properties());

          Properties p = diskDescription.get(device);

   	  if (line.startsWith(TOTAL+"="))
   	  {
   	  	String value = line.substring(TOTAL.length()+1);
   	  	try {
   	  		Long.parseLong(value);
   	  	}catch(NumberFormatException e) {
   	  		throw new IMException("It seems that "+fileName+" contains corrupted data (line #"+n+")");
   	  	}
   	  	p.setProperty(TOTAL, value);
   	  	continue;
   	  }

   	  if (line.startsWith(USED+"="))
   	  {
   	  	String value = line.substring(USED.length()+1);
   	  	try {
   	  		Long.parseLong(value);
   	  	}catch(NumberFormatException e) {
   	  		throw new IMException("It seems that "+fileName+" contains corrupted data (line #"+n+")");
   	  	}
   	  	p.setProperty(USED, value);
   	  	continue;
   	  }

   	  if (line.startsWith(MYUSED+"="))
   	  {
   	  	String value = line.substring(MYUSED.length()+1);
   	  	long v = 0;
   	  	try {
   	  		 v = Long.parseLong(value);
   	  	}catch(NumberFormatException e) {
   	  		throw new IMException("It seems that "+fileName+" contains corrupted data (line #"+n+")");
   	  	}
   		
   		  // MYUSED accumulates across repeated lines for the same filesystem, while TOTAL, USED
   		  // and FREE keep only their last value; the stored value was already validated when it
   		  // was written.
   		  if (p.containsKey(MYUSED))
    	  {
    	  	String oldv = p.getProperty(MYUSED);
    	  	v += Long.parseLong(oldv);
    	  }
   	  	p.setProperty(MYUSED, ""+v);
   	  	continue;
   	  }

      if (line.startsWith(FREE+"="))
   	  {
   	  	String value = line.substring(FREE.length()+1);
   	  	try {
   	  		Long.parseLong(value);
   	  	}catch(NumberFormatException e) {
   	  		throw new IMException("It seems that "+fileName+" contains corrupted data (line #"+n+")");
   	  	}
   	  	p.setProperty(FREE, value);
   	  	continue;
   	  }

   	  // Any line that is neither a header, "FS=" nor a known key aborts the whole parse.
   	  throw new IMException("Unknown property in "+fileName+" at line #"+n);
   	}

    return info;
  }


  /**
   * Returns 0 when the key is missing or not an integer, and runCommand treats 0 as "not
   * configured".
   */
  private int getIntValue(Properties p, String key)
  {
    int val = 0;
    try {
      val = Integer.parseInt(p.getProperty(key));
    }catch(Throwable t) {}

    return val;
  }

  /**
   * du -Lks follows symlinks and prints "<kilobytes>\t<name>", so the number before the first tab
   * is taken; any failure, including a missing directory, yields 0.
   */
  private int getDirectorySize(String dirname)
  {
    if (dirname==null || dirname.length()==0) return 0;

    int dirSize = 0;

    try {
      String sizeStr = Helper.runCommandEx(new String[] {"du", "-Lks", dirname}, null).getOutput();
      dirSize =  Integer.parseInt(sizeStr.substring(0, sizeStr.indexOf("\t")));
    }catch(Throwable t) {
    }

    return dirSize;
  }


  private int getStudyDataSize(String styiuid)
  {
    return getDirectorySize(RepositoryHandler.getLocation(RepositoryHandler.DATA, styiuid));
  }

  private int getStudyProcessedSize(String styiuid)
  {
    return getDirectorySize(RepositoryHandler.getLocation(RepositoryHandler.PROCESSED, styiuid));
  }

  /**
   * When reports are kept, the single rule "!report" is what deleteStudy passes to
   * StudyRemover.partialDelete.
   */
  void setKeepReports(boolean keepReports)
  {
    m_keepReports = keepReports;
    if (m_keepReports) { m_reportRules = new Vector<String>(); m_reportRules.add("!report"); }
    else m_reportRules = null;
  }

  /**
   * Returns false after logging any exception, so the caller does not count a failed deletion's
   * size as freed.
   */
  private boolean deleteStudy(String styiuid)
  {
    try {
      if (m_keepReports) return StudyRemover.partialDelete(styiuid, null, m_reportRules);
      else return StudyRemover.removeStudy(styiuid, null, null, false);
    }catch(Throwable t) {
      Helper.ERRORLOG("MakeSpace", "Exception when deleting "+styiuid+" ["+m_keepReports+"]: "+Helper.throwable2String(t));
      return false;
    }
  }

  /**
   * Accepts any arguments; runCommand reads its settings only from the environment and
   * configuration files.
   */
  protected boolean parseArguments(String[] args, Properties props) { return true; }

  protected int runCommand(Properties props, int hostId)
  {
    Syslog syslog =new Syslog("MakeSpaceTask", 0, IMEnv.getEnv("LOG_FACILITY"));

    // Read limits
    IMProperties limits = new IMProperties();
    try {
      limits.setProperty("SAFETY_FREE_LIMIT", IMEnv.getEnv("SAFETY_FREE_LIMIT"));
      limits.setProperty("MINIMAL_CACHE_SIZE", IMEnv.getEnv("MINIMAL_CACHE_SIZE"));
    }catch(Throwable t) {}

    limits.recRead(IMEnv.getEnv("CONF")+"/limit.conf");

    // Perform early exit if the deleting is switched off
    if ("true".equals(limits.getProperty("NO_DELETE"))) return 0;

    // Determine if the reports of the deleted cases should be kept
    if ("report".equals(limits.getProperty("NO_DELETE")))
      setKeepReports(true);
    else setKeepReports(false);


    // For example, SAFETY_FREE_LIMIT=0 and MINIMAL_CACHE_SIZE=20 both fall back to 10 and 15,
    // because a zero in either resets the pair.
    int SAFETY_FREE_LIMIT = getIntValue(limits, "SAFETY_FREE_LIMIT");
    int MINIMAL_CACHE_SIZE = getIntValue(limits, "MINIMAL_CACHE_SIZE");
    // Age in days a study must exceed before deletion; it defaults to 7 unless daily.rec holds a
    // parseable PurgeLimit.
    long purgeLimit = 7;

    try {
      purgeLimit = Long.parseLong(IMProperties.readValueFromFile(IMEnv.getEnv("CONF")+"/daily.rec", "PurgeLimit"));
    }catch(Throwable t) {}

    if (SAFETY_FREE_LIMIT==0 || MINIMAL_CACHE_SIZE==0)
    {
      SAFETY_FREE_LIMIT = 10;
      MINIMAL_CACHE_SIZE = 15;
    }

    Map<String,Map<String,Properties>> sizeStatistics =  null;
    try { sizeStatistics = parseDiskInfo(); }
    catch(IMException e) { syslog.syslog(3, e.getMessage()); return 1; }


    long totalSize = 0;
    long totalFree = 0;
    long totalMyUsed = 0;
    // Sums TOTAL and FREE over every DATA filesystem, and adds the CACHE MYUSED of the same
    // filesystem key when one exists.
    for (Iterator<String> i=sizeStatistics.get(DATA).keySet().iterator(); i.hasNext(); )
    {
      String key = i.next();
      Properties p = sizeStatistics.get(DATA).get(key);
      long total = Long.parseLong(p.getProperty(TOTAL));
      long free = Long.parseLong(p.getProperty(FREE));

      totalSize += total;
      totalFree += free;
      if (sizeStatistics.get(CACHE).containsKey(key))
      {
        String myUsed =  sizeStatistics.get(CACHE).get(key).getProperty(MYUSED);
        totalMyUsed += Long.parseLong(myUsed);
      }
    }


    // Target is (SAFETY_FREE_LIMIT+MINIMAL_CACHE_SIZE)% of totalSize, truncated by dividing first.
    // With totalSize=1000000, limits 10 and 15, free=200000 and myUsed=30000, needed = 10000*25 -
    // 230000 = 20000.
    long needed = ((totalSize/100)*(SAFETY_FREE_LIMIT+MINIMAL_CACHE_SIZE) - (totalMyUsed + totalFree));
    if (needed<=0) { syslog.syslog(6, "Nothing to do"); return 0; }

    Properties studiesToTry = new Properties();
    int freedSpace = 0;



    //
    // Load studies in folders
    //
    TreeSet<String> studiesFolderred = new TreeSet<String>();
    // Collects every study having any row with a non-empty FOLDER, so the loop below skips it even
    // if another of its rows has an empty FOLDER.
    try
        {
         PreparedStatement ps = IMEnv.getDB().prepareStatement("select distinct STYIUID from "+IMEnv.getEnv("STUDYTBL")+" "+
                                                               "where FOLDER<>''");
         try {
           // Select folderred studies
           ResultSet rs = ps.executeQuery();

           while (rs.next()) studiesFolderred.add(rs.getString("STYIUID"));
           rs.close();
         } finally { ps.close(); }
        }
        catch(SQLException e) { e.printStackTrace(); return 1; }


    boolean haveDeleted = false;

    // The cutoff is purgeLimit days before now, compared as a string with concat(RCVDATE,RCVTIME).
    // It therefore depends on longToDateTime producing the same sortable layout.
    String fromDate = Helper.longToDateTime(System.currentTimeMillis()-purgeLimit*24*60*60*1000);

    //
    // Will select studies received before the purge limit that have to be removed. They are sorted by date (oldest first).
    // The selection criteria are:
    //
    //   1. Study should not be a part of any folder.
    //   2. MAINST should not be negative.
    //
    try
    {
     PreparedStatement ps = IMEnv.getDB().prepareStatement("select STYIUID,PNAME,RCVDATE,RCVTIME from "+IMEnv.getEnv("STUDYTBL")+" "+
                                                           "where FOLDER='' and MAINST >= 0 AND "+
                                                           "concat(RCVDATE,RCVTIME)<'"+fromDate+"' "+
                                                           "order by RCVDATE,RCVTIME");
     try {

       ResultSet rs = ps.executeQuery();


       // Stops as soon as the du-measured freed total reaches needed, or when no candidate rows
       // remain.
       while (freedSpace < needed && rs.next())
       {
         String styiuid = rs.getString("STYIUID");
         if (studiesFolderred.contains(styiuid) || studiesToTry.getProperty(styiuid)!=null) continue;

         RunCommandResult ret = Helper.runCommandEx(new String[]{ IMEnv.getEnv("CASES_HOME")+"/isStudyDeletable.sh", "-f", "-s", styiuid }, new String[] { "HOME="+IMEnv.getEnv("HOME")});
         // A study qualifies only if the script exits with 0 and prints exactly "None" or
         // "Directory".
         if (0==ret.getExitCode() && ("None".equals(ret.getOutput()) || "Directory".equals(ret.getOutput())))
         {
           String pname = rs.getString("PNAME");

           // Sizes must be measured before deletion, since du on a removed directory would fail
           // and report 0.
           int processedStudySize = getStudyProcessedSize(styiuid);
           int dataStudySize =  getStudyDataSize(styiuid);

           syslog.syslog(6,  "Delete study: "+styiuid+" "+pname);
           if (deleteStudy(styiuid))
           {
             freedSpace += dataStudySize+processedStudySize;
             haveDeleted = true;
           }
         }
       }
       rs.close();
     } finally { ps.close(); }
   }
   catch(SQLException e) { e.printStackTrace(); return 1; }


   // checkspace.sh runs only when at least one deletion succeeded.
   if (haveDeleted) Helper.runCommand(IMEnv.getEnv("CASES_HOME")+"/checkspace.sh");

   return 0;
  }
}
