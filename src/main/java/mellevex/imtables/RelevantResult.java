package mellevex.imtables;

import mellevex.dcprocessing.PriorRetrieveConfig;
import mellevex.dcprocessing.PriorRetrieveManager;
import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.jsputil.PriorToolbox;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.tables.TableParams;
import mellevex.util.Helper;
import mellevex.util.Syslog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class is used to provide the "Relevant Study Search" functionality.
 * It builds a result set of the local studies and the ARCHIVE studies that
 * match the current study, together with the flags and data required to
 * support narrowing the search interactively.
 */
public class RelevantResult extends Result {

    private static final String INITIALSMATCHINGCFG =
        IMEnv.getEnv("CONF") + "/initialsMatching.cfg";
    public static final int MODE_NORMAL = 0;
    public static final int MODE_LOCALONLY = 1;
    public static final int MODE_AUTORETRIEVE = 2;
    public static final int MODE_ALL = 4;
    public static final int MODE_RELEVANTS = 8;

    protected static final boolean DEBUG = false;

    protected static Syslog m_logger = new Syslog("RelevantResult", 0,
	IMEnv.getEnv("LOG_FACILITY"));

    PriorRetrieveManager m_retrieveManager = null;
    int m_mode = MODE_NORMAL;
    String m_study = null;
    String m_user = null;
    IMSession m_is = null;

    WorklistResult m_wr = null;

    Properties m_relevFilter = null;

    String[] m_unionFields = null;

    String[] m_qrHosts = null;
    String m_qrLevel = null;
    String m_qrModel = null;

    int m_currentRow = 0;

    int m_firstRow = 0;

    int m_endRow = -1;

    // Debug output is disabled
    protected void debug(String m) {
    }

    String[] m_relevRequiredFields = new String[] {
	"SYUI", "STAT", "DATE", "RSRC"
    };

    HashSet<String> m_uniqueStudies = null;

    /**
     * The name of the configuration file containing the list of filter fields that define
     * whether a particular study is a relevant prior...
     */
    String m_configFileName = null;

    /**
     * The default filter fields if anything happens to the config file
     */
    String[] m_defaultFields = new String[] {
	"PAID"
    };


    /**
     * The current set of filter fields
     */
    String[] m_configFields = null;

    /**
     * The modification time of the configuration file when it was last read...
     */
    long m_configTime = 0;

    boolean m_resultGenerated = false;

    int m_numOpenable = 0;

    String[][] m_content = null;

    int m_rsrcIndex = -1;

    boolean m_isPrefetch = false;

    /**
     * Construct a search to show relevant studies
     */
    public RelevantResult(FieldManager fieldManager, TableParams tableParams,
	int mode, String qrHosts[], IMSession is, String study, String user) {
	this(fieldManager, tableParams, mode, qrHosts, is, study, user, false);
    }

    public RelevantResult(FieldManager fieldManager, TableParams tableParams,
	int mode, String qrHosts[], IMSession is, String study, String user,
	boolean isPrefetch) {
	super(fieldManager, tableParams, qrHosts);
	m_isPrefetch = isPrefetch;

	m_study = study;
	m_user = user;
	m_is = is;

	m_qrHosts = null;
	m_qrLevel = null;
	m_qrModel = null;

	m_requiredFields = getFields(m_relevRequiredFields);
	m_unionFields = null;
	m_mode = mode;
	if ((mode & RelevantResult.MODE_RELEVANTS) != 0) {
	    PriorRetrieveConfig rc = (PriorRetrieveConfig)PriorToolbox.m_retrieveConfigReader.getConfiguration();
	    m_retrieveManager = new PriorRetrieveManager(rc, study);
	} else {
	    m_retrieveManager = null;
	}

	m_rsrcIndex = -1;
	m_resultGenerated = false;
	m_firstRow = 0;
	m_currentRow = 0;
	m_endRow = -1;
	m_content = null;
	m_uniqueStudies = new HashSet<String>();
	m_numOpenable = 0;

	/**
	 * Set the name of the configuration file...
	 */
	m_configFileName = IMEnv.getEnv("PRIOR_VAR") + "/prior.cfg";
	m_configFields = null;
	m_configTime = 0;

    }

    private String[] parseConfigFile(File f) {
	String ret[] = null;
	BufferedReader br = null;
	try {
	    br = new BufferedReader(new FileReader(f));
	    String s = null;
	    while (null != (s = br.readLine())) {
		// Comment lines are skipped, and only the first line that has tokens sets the field list;
		// later lines are ignored.
		if (s.startsWith("#")) {
		    continue;
		}
		StringTokenizer st = new StringTokenizer(s, ",");
		int numTok = st.countTokens();
		if (numTok > 0) {
		    if (ret == null) {
			int i = 0;
			ret = new String[numTok];
			while (st.hasMoreTokens()) {
			    ret[i++] = st.nextToken();
			}
		    }
		}
	    }
	} catch (IOException ioe) {
	} finally {
	    try {
		if (br != null) br.close();
	    } catch (IOException ioe) {
	    }
	}
	return ret;
    }

    private void checkConfig() {
	File f = new File(m_configFileName);
	// The file is parsed again only when its modification time moves past the last one seen; a
	// file that does not exist reports 0 and so is never read.
	if ((f != null) && (f.lastModified() > m_configTime)) {
	    m_configFields = parseConfigFile(f);
	    m_configTime = f.lastModified();
	}
    }


    private String[] getRelevFields() {
	checkConfig();
	return (m_configFields == null) ? m_defaultFields :  m_configFields;
    }

    /**
     * Create the initial filter used to get all matching local studies
     * The matching set of studies must come from either the Study or Object
     * table.
     */
    private Properties createFilter() {
	Properties relevFilter = new Properties();
	try {
	    String relevFields[] = getRelevFields();
	    Properties p = new Properties();
	    p.setProperty("SYUI", m_study);
	    String[] tbls = new String[] {
		IMEnv.getEnv("STUDYTBL"),IMEnv.getEnv("OBJECTTBL")
	    };
	    IMFieldManager fm = (IMFieldManager) m_fieldManager;
	    fm.setTableNames(tbls);
	    WorklistTableParams wp = new WorklistTableParams(m_user);
	    wp.setDefaultFields(relevFields);
	    wp.setDefaultFilters(p);

	    // Create a worklist result based on the SYUI of the current study
	    // Grab each comparable field.. heavyweight technique...
	    WorklistResult wr = new WorklistResult(m_fieldManager, wp, false);
	    if (wr.next()) {
		for (int i=0; i < relevFields.length; i++) {
		    String fieldVal = wr.getValue(relevFields[i]);
	    debug("createFilter:: "+relevFields[i]+" = " + fieldVal);
		    if (fieldVal != null) {
		    	String quote = "\"";
		    	String fieldVr = fm.getVR(relevFields[i]);
			// N.B. fieldVr may be null if there is an issue with the
			// field definition or database and the table setup;
			// the resulting exception is caught below and no filter is built.
		    	if (-1 != fieldVr.indexOf("_")) {
		    		int p2 = fieldVal.indexOf("_");
		    		if (p2 != -1) {
		    			fieldVal = fieldVal.substring(0, p2) +
		    				"-" + fieldVal.substring(p2 + 1);
		    		}
		    	}


			// date (DA) fields are not quoted
			if (fieldVr.startsWith("DA")) {
				quote = "";
			}

			/**
			 * For the Patient_Name field <b>only</b>, the filter may be turned
			 * into an initials filter depending on a configuration property.
			 */
			if ("PANM".equals(relevFields[i])) {
				fieldVal = createInitialsFilter(fieldVal);

			}

	    debug("createFilter:add: "+relevFields[i]+" = " + fieldVal);
			relevFilter.setProperty(relevFields[i], quote+fieldVal+quote);
		    }
		}
	    }
	    // A study whose fields are all null gives no filter, and createResult then reports no
	    // result instead of matching every study.
	    if (relevFilter.isEmpty()) {
	        relevFilter = null;
	    }
	} catch (Throwable t) {
	    relevFilter = null;
	    debug("EXCEPTION: " + Helper.throwable2String(t));
	}
	return relevFilter;
    }

    /**
     * Create an initials filter based on configuration properties,
     * used for the Patient_Name field only.
     * @param initialString
     */
	private String createInitialsFilter(String initialString) {
		// if this feature is not being used, just return the original filter string

		if (! "true".equals(IMEnv.getConfigProperty(INITIALSMATCHINGCFG,
				"matchInitials","false"))) {
			return initialString;
		}

		boolean upperCase = "true".equals(IMEnv.getConfigProperty(INITIALSMATCHINGCFG,
				"useUpperCase","true"));
		boolean toAscii = "true".equals(IMEnv.getConfigProperty(INITIALSMATCHINGCFG,
				"useAscii","false"));
		// useAscii is read twice: "true" maps accented capitals to ASCII and "skip" turns them
		// into '?'; only one of the two can hold.
		boolean skipAscii = "skip".equals(IMEnv.getConfigProperty(INITIALSMATCHINGCFG,
				"useAscii","false"));

		// set up default values for use if the properties file entry cannot be
		// read...

		String separator = IMEnv.getConfigProperty(INITIALSMATCHINGCFG,"separator"," ");
		int prefLen = 2;
		int namePartCount = 2;
		try {
			prefLen = Integer.parseInt(IMEnv.getConfigProperty(INITIALSMATCHINGCFG,"prefLen","2"));
		} catch (Throwable e) {
			Helper.ERRORLOG("RelevantResult.createInitialsFilter","prefLen setting caused " + Helper.throwable2String(e));
		}
		try {
			namePartCount = Integer.parseInt(IMEnv.getConfigProperty(INITIALSMATCHINGCFG,"namePartCount","2"));
		} catch (Throwable e) {
			Helper.ERRORLOG("RelevantResult.createInitialsFilter",
					"namePartCount setting caused " + Helper.throwable2String(e));
		}

		if (upperCase) {
			initialString = initialString.toUpperCase();
		}

		if (toAscii) {
	    		debug("createInitialsFilter: before toAscii " + initialString);
				// replace the accented characters with their plain ASCII counterparts
				initialString = initialString.replace('\u00c1','A').replace('\u00c9','E')
									.replace('\u00cd','I').replace('\u00D3','O')
									.replace('\u00D6','O').replace('\u00D5','O')
									.replace('\u00DA','U').replace('\u00DB','U')
									.replace('\u00DC','U');
				// Lower-case accented letters are handled only when upper-casing is off, because
				// after toUpperCase none are left.
				if (! upperCase) {
					initialString = initialString.replace('\u00e1','a').replace('\u00e9','e')
						.replace('\u00ed','i').replace('\u00f3','o')
						.replace('\u00f6','o').replace('\u00f5','o')
						.replace('\u00fa','u').replace('\u00fc','u')
						.replace('\u00fb','u');
				}
	    		debug("createInitialsFilter: after toAscii " + initialString);
			}

		if (skipAscii) {
	    		debug("createInitialsFilter: before skipAscii " + initialString);
				// replace the accented characters with '?'
				initialString = initialString.replace('\u00c1','\u003F').replace('\u00c9','\u003F')
									.replace('\u00cd','\u003F').replace('\u00D3','\u003F')
									.replace('\u00D6','\u003F').replace('\u00D5','\u003F')
									.replace('\u00DA','\u003F').replace('\u00DB','\u003F')
									.replace('\u00DC','\u003F');
				if (! upperCase) {
					initialString = initialString.replace('\u00e1','\u003F').replace('\u00e9','\u003F')
						.replace('\u00ed','\u003F').replace('\u00f3','\u003F')
						.replace('\u00f6','\u003F').replace('\u00f5','\u003F')
						.replace('\u00fa','\u003F').replace('\u00fc','\u003F')
						.replace('\u00fb','\u003F');
				}
	    		debug("createInitialsFilter: after skipAscii " + initialString);
			}
			// Name parts are split on spaces and '^'. With prefLen 2 and namePartCount 2,
			// "SMITH^JOHN" gives "SM* JO*"; parts beyond namePartCount are dropped, and a part of
			// prefLen or fewer characters is kept whole with '*' added.
			StringTokenizer nameString = new StringTokenizer(initialString," ^");
			StringBuffer initialsFilter = new StringBuffer();
			// When the name has fewer parts than namePartCount, the loop stops adding, so no
			// trailing separator is written.
			for (int i=0; i < namePartCount; i++) {
				if (nameString.hasMoreTokens()) {
					if (i > 0) {
						initialsFilter.append(separator);
					}
					String currentNamePart = nameString.nextToken();
					if (currentNamePart.length() > prefLen) {
					    initialsFilter.append(currentNamePart.substring(0,prefLen) + "*");
					} else {
					    initialsFilter.append(currentNamePart + "*");
					}
				}
			}
			return initialsFilter.toString();
	}

    /**
     * From the list of Tables (e.g. Study, Object, Cache, etc)
     * and any "extra" required fields
     * translate this into a set of fields that are defined in any
     * of the listed tables and are required to provide the desired vales.
     */
    private String[] createFields(String tables[], String[] extraFields) {
	IMFieldManager fm = (IMFieldManager) m_fieldManager;
	String curFields[] = getFields(m_tableParams.getFields());
	HashSet hs = new HashSet();
	for (int i=0; i < curFields.length; i++) {
		if (fm.isInTables(curFields[i], tables)) {
		    hs.add(curFields[i]);
		}
	}
	if (extraFields != null) {
	    for (int i=0; i <extraFields.length; i++) {
		hs.add(extraFields[i]);
	    }
	}
	// The order of the field array comes from the HashSet and is not stable.
	return (String[]) hs.toArray(new String[0]);
    }

    /**
     * Convenience routine
     */
    private String[] createFields(String tables[]) {
	return createFields(tables, null);
    }

    /**
     * Convenience routine
     */
    private String[] createFields(String table) {
	return createFields(new String[] { table });
    }

    /**
     * Convenience routine
     */
    private String[] createFields(String table, String[] extraFields) {
	return createFields(new String[] { table }, extraFields);
    }


    /**
     * Valid only after createResult has set m_unionFields; before that it throws
     * NullPointerException.
     */
    private int getIndex(String field) {
	for (int i=0; i < m_unionFields.length; i++) {
	    if (field.equals(m_unionFields[i])) {
		return i;
	    }
	}
	return -1;
    }

    /**
     * An empty filter matches any value.
     */
    private boolean checkValue(IMFieldManager fieldManager, String fieldName,
	String filterString, String value) {
	if ((filterString != null) && (!"".equals(filterString))) {
	    return fieldManager.isMatching(fieldName, filterString, value, true);
	} else {
	    return true;
	}
    }

    /**
     * Checks the current row of the result against all filters of the table parameters.
     */
    private boolean checkValues(Result r) {
	Properties p = m_tableParams.getFilters();
	Enumeration e = p.keys();
	while (e.hasMoreElements()) {
	    String fieldName = (String) e.nextElement();
	    String fieldVal = p.getProperty(fieldName);
	    if (! checkValue((IMFieldManager) m_fieldManager, fieldName, fieldVal, r.getValue(fieldName))) {
		return false;
	    }
	}
	return true;
    }


    /**
     * Add the contents of the Result onto the vector.
     * When returning values put the "source" onto the vector
     * as the first element, followed directly by the union fields needed.
     */
    private int addResultToVector(Vector v, Result r, String source, String defaultRSRC) {
        if (r == null) {
	    return 0;
	}
	int cnt = 0;
	while (r.next()) {
	    // The table filters are rechecked only when the mode is exactly NORMAL or LOCALONLY; any
	    // other bit set means the rows are kept unfiltered.
	    if ((m_mode == MODE_NORMAL) || (m_mode == MODE_LOCALONLY) ) {
	    	if (! checkValues(r)) {
		    continue;
	    	}
	    }
	    String syuiVal = r.getValue("SYUI");
	    // Rows without a SYUI are dropped, and a SYUI already seen is skipped, so a study found
	    // both locally and in the archive keeps only its first row; local rows are added first, so
	    // LOCAL wins.
	    if ((syuiVal == null) || (!m_uniqueStudies.add(syuiVal.trim())))  {
	    	continue;
	    }

	    // Column 0 holds the source and m_unionFields[0] is the "--SOURCE--" placeholder, so the
	    // loop starts at 1; the array is one longer than m_unionFields and its last slot is never
	    // filled.
	    String[] cols = new String[m_unionFields.length+1];
	    cols[0] = source;
	    for (int i=1; i < m_unionFields.length; i++) {
	    	cols[i] = r.getValue(m_unionFields[i]);
	    }
	    if ((m_rsrcIndex != -1) && (cols[m_rsrcIndex] == null)) {
	        cols[m_rsrcIndex] = defaultRSRC;
	    }
	    v.add(cols);
	    cnt++;
	}
	return cnt;
    }


    private int getLocalStudies(Properties p, String[] localFields, Vector v) {
	debug("getLocalStudies");
	String[] tbls = new String[] {
	    IMEnv.getEnv("STUDYTBL"),IMEnv.getEnv("OBJECTTBL")
	};
	IMFieldManager fm = (IMFieldManager) m_fieldManager;
	fm.setTableNames(tbls);
	WorklistTableParams wp = new WorklistTableParams(m_user);
	wp.setDefaultFilters(p);
	wp.setDefaultFields(localFields);
	wp.m_prefetch = m_isPrefetch;



	m_wr = new WorklistResult(m_fieldManager, wp, true);
	m_wr.setIgnoreGlobalRestriction(true);
	m_wr.generateResult();
	// A prefetch run only needs the row count, so it stops here and never fills the vector.
	if (m_isPrefetch) {
	    return m_wr.m_countRows;
	}
	// Openable local studies are counted in a separate pass, and the result is then rewound so
	// that addResultToVector sees every row.
	if ((m_wr != null) && ((m_mode & MODE_AUTORETRIEVE) == 0)) {
	    while (m_wr.next()) {
		if (m_wr.isOpenable()) {
		    m_numOpenable++;
		}
	    }
	    m_wr.reset();
	}

	int cnt = addResultToVector(v, m_wr, "LOCAL", "LOCAL");
	m_wr.close();
	return cnt;
    }



    private static ArchivesFieldManager STATAFM = new ArchivesFieldManager(ArchivesFieldManager.AUTORETRIEVES);

    /**
     * Get the set of AUTO Retrieved studies.
     * @return the number of rows returned (that matched the filter)
     */
    private int getArchiveStudies(Properties p, String[] archiveFields, Vector v) {

	debug("getArchiveStudies: getArchiveStudies()");
	ArchivesFieldManager fm = STATAFM;
	TableParams tp = new TableParams();
	tp.setDefaultPageSize(100);
	tp.setDefaultFilters(p);
	tp.setDefaultFields(archiveFields);

	ArchivesResult ar = new ArchivesResult(fm, tp, null, null);
	debug("ArchivesResult created,ar.countAll()="+ar.countAll());
	int cnt = addResultToVector(v, ar, "ARCHIVE", null);
	debug(ar.getDebug());
	ar.close();
	return cnt;
    }

  /**
   * Create the complete result.  This is done by running the local searches, followed
   * by the Archive searches, assembling this up in a Vector, which is then translated
   * into an array of arrays of strings that can
   * easily be sorted.
   * After that point, we don't go back to the database since we've already
   * materialized our result.  We use the "sorted" list of arrays
   * to iterate through and get the values from.
   */
  protected boolean createResult() {

      debug("createResult()");

      Properties pFilter = createFilter();
      if (pFilter == null) {
        return false;
      }
      debug("after createFilter");

      String sortFields[] = getSortWithExtras(m_tableParams.getSort());
      if (sortFields == null) {
        sortFields = getExtraSorts();
      }

      /**
       * Create three different sets of fields for:
       * (1) We're including local stuff... include Study, Object, Cache...
       * (2) We're searching archives...
       * (3) We're searching QR data..
       */
      String[] archFields = null, localFields = null, qrFields = null;

      String[] tables  = new String[] { IMEnv.getEnv("STUDYTBL"), IMEnv.getEnv("OBJECTTBL"), IMEnv.getEnv("CACHETBL")};
      localFields = createFields(tables);
      // Archive and QR field lists are built only when archives will be searched; otherwise
      // archFields stays null.
      if (((m_mode & MODE_LOCALONLY) == 0) && (! m_isPrefetch)) {
        archFields = createFields(IMEnv.getEnv("ARCHIVETBL"), new String[] {"RSRC"});
        qrFields = createFields("QR");
      }

      Vector fullSet = new Vector();
      fullSet.add("--SOURCE--");
      for (int i=0; i < localFields.length; i++) {
        fullSet.add(localFields[i]);
      }
      if (archFields != null) {
        for (int i=0; i < archFields.length; i++) {
          if (! fullSet.contains(archFields[i])) {
            fullSet.add(archFields[i]);
          }
        }
      }
      if (qrFields != null) {
        for (int i=0; i < qrFields.length; i++) {
          if (! fullSet.contains(qrFields[i])) {
            fullSet.add(qrFields[i]);
          }
        }
      }
      // RSRC must be a column so that addResultToVector can fill in a default source for rows that
      // lack one.
      if (! fullSet.contains("RSRC")) {
        fullSet.add("RSRC");
      }
      // The index of a name in m_unionFields equals its column in every m_content row, which is
      // what getIndex and getFieldValue depend on.
      m_unionFields = (String[]) fullSet.toArray(new String[0]);
      m_rsrcIndex = getIndex("RSRC");

      Vector v = new Vector();
      int num = getLocalStudies(pFilter, localFields, v);
      // Prefetch builds no content, so false is returned and generateResult stops.
      if (m_isPrefetch) {
	 return false;
      }
      if ((m_mode & MODE_LOCALONLY) == 0) {
        num += getArchiveStudies(pFilter, archFields, v);
      }

      if (! v.isEmpty()) {
          m_content = (String[][]) v.toArray(new String[0][]);
          IMFieldManager fm = (IMFieldManager) m_fieldManager;
          // Sorting happens once on the materialised rows, with no further database access;
          // getExtraSorts supplies date and SYUI ordering when no sort is given.
          IMArrayComparator iac = new IMArrayComparator(sortFields, fm, m_unionFields);
          Arrays.sort(m_content, iac);
      }

      debug("END createResult");
      return (m_content != null);
  }

  /**
   * This is used to provide the top level printout of #rows returned
   */
  @Override
  public int countAll() {
      return (m_content == null) ? 0 : m_content.length;
  }

  /**
   * We don't want to return any rows until we've completely prepared
   * our result set.  This means running all the relevant searches first.
   */
  @Override
  protected boolean generateResult() {
      debug("generateResult()");
      if (m_resultGenerated) {
	  return true;
      }
      if (! createResult()) {
	  return false;
      }
      int curPage = m_tableParams.getPage();
      int pageSize = m_tableParams.getPageSize();

      // Autoretrieve, all and relevants modes show every row; otherwise rows are paged. Page 3
      // with size 20 gives rows 40 up to 60, capped at the row count.
      if ((pageSize == -1) || (curPage == -1) ||
          ((m_mode & MODE_AUTORETRIEVE) != 0) || ((m_mode & MODE_ALL) != 0) ||
	  ((m_mode & MODE_RELEVANTS) != 0)) {
          // select the entire set
          m_firstRow = 0;
          m_endRow = m_content.length;
      } else {
        m_firstRow = (curPage-1)*pageSize;
        m_endRow = Math.min(m_content.length, m_firstRow+pageSize);
      }
      // -1 marks the position before the first row; nextRow then moves to m_firstRow.
      m_currentRow = -1;
      debug("END generateResult");
      m_resultGenerated = true;
      if ((m_retrieveManager != null) &&
          (m_content != null)) {
          // The retrieve manager runs against the whole list, which is then cut down to its
          // autoretrieve studies; m_endRow is reset because the array got shorter.
          m_retrieveManager.process(this, m_is);
	  // If we are just doing the relevant studies, reduce the list of retrieved
	  // studies to just this restricted list of values...
	  List l = new ArrayList();
	  int theIndex = getIndex("SYUI");
	  for (int i=0; i < m_content.length; i++) {
	      String theVal = m_content[i][theIndex];
	      if (m_retrieveManager.isAutoRetrieveStudy(theVal)) {
	          l.add(m_content[i]);
	      }
	  }
	  m_content = (String[][]) l.toArray(new String[0][]);
      m_endRow = m_content.length;
      }
      return true;
  }

  protected boolean nextRow() {
      if (m_content == null) {
        return false;
      }
      if (m_currentRow == -1) {
          m_currentRow = m_firstRow;
      } else {
          m_currentRow = m_currentRow + 1;
      }

      return (m_currentRow < m_endRow);
  }

  protected String getFieldValue(String field, String deflt) {
    String retVal = null;
    try {
	// An unknown field gives index -1 and an out-of-range row is caught as well; both return the
	// default.
	retVal = m_content[m_currentRow][getIndex(field)];
    } catch (Throwable t) {
	Helper.DEBUG("RelevantResult.getFieldValue", Helper.throwable2String(t));
    }
    return ((null == retVal) ? deflt : retVal);
  }

  protected String[] getFieldValues(String field) {
    String s = getFieldValue(field, null);
    if (s == null) {
        return null;
    }
    String[] ret = null;
    // Multi-valued fields are separated by backslashes; empty values between two backslashes are
    // lost by the tokenizer.
    if (s.indexOf('\\') == -1) {
  	ret = new String[1];
	ret[0] = s;
    } else {
  	StringTokenizer st = new StringTokenizer(s,"\\");
  	ret = new String[st.countTokens()];
  	int j = 0;
  	while (st.hasMoreTokens()) {
  	    ret[j++] = st.nextToken();
  	}
    }
    return ret;
  }

  @Override
  public String getRecordSource() {
      String ret = null;
      if (m_content == null) {
        return null;
      }
      if ((m_currentRow >= 0) && (m_currentRow < m_content.length)) {
	  ret = m_content[m_currentRow][0];
      }
      return ret;
  }

  public int getLocalOpenableCount() {
      // This forces the search to run, because m_numOpenable is only counted while local studies
      // are loaded.
      this.generateResult();
      return m_numOpenable;
  }


    public static boolean hasArchive() {
        return hasInternalArchive() || hasQRArchive();
    }

    public static boolean hasInternalArchive() {
	DotcomConfig dc = IMEnv.getDotcomConfig();
	if (dc == null) {
	    return false;
	}
	String[] arcs = dc.getArchiveServers();
	return ((arcs != null) && (arcs.length > 0));
    }


    public static boolean hasQRArchive() {
        DotcomConfig dc = IMEnv.getDotcomConfig();
	if (dc == null) {
	    return false;
	}
	String[] qr = dc.getQRDevices(true);
	return ((qr != null) && (qr.length > 0));
    }


    /**
     * Rewinds the iteration to before the first row of the
     * already materialized result.
     */
    public boolean reset() {
	// Only the cursor moves; the materialised content and m_resultGenerated are kept, so nothing
	// is queried again.
	m_currentRow = -1;
	return true;
    }

    public String[] getExtraSorts() {
        return new String[] { "a_DATE", "a_SYUI" };
    }

    public String[] getIDFields() {
      return new String[] { "SYUI" };
  }

}
