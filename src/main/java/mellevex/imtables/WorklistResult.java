/*
 * Lists worklist studies from the study table, one query result row per study, then fills each
 * row's shown values with small per-study lookups. createQuery builds the SELECT and a separate
 * count query from the select, from, where and order helpers, and adds LEFT JOINs to the object,
 * report and cache tables only when a listed, filtered or sorted field needs them. generateResult
 * runs the query into m_rs and must come first: nextRow, findRowByID and the field getters return
 * false, null or the default while m_rs is null. nextRow skips to the requested page, applies the
 * row limit and refills the shared m_rowValues map, which getFieldValue and getFieldValues read.
 * findRowByID and getNeighbourRowsByValues find rows near a given study, and expandRow builds
 * extra rows for prior studies through RelevantResult.
 */
package mellevex.imtables;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.jsputil.PriorToolbox;
import mellevex.lists.ListDescriptor;
import mellevex.tables.ExpandableResult;
import mellevex.tables.FieldManager;
import mellevex.tables.Limited;
import mellevex.tables.SQLResult;
import mellevex.tables.SingleRowResult;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMMultiValProperties;
import mellevex.util.Syslog;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A rowset based on the Dcstudy table. The rows
 * of that rowset may be expanded by prior studies.
 */
public class WorklistResult extends SQLResult implements ExpandableResult, Limited {

    /**
     * Parallel to PREFETCH_FIELDS: in expandRow, the column ID at index i gets the prefetch column
     * at the same index, so "N___" takes the COUNT(*) value that selectClause aliases as N.
     */
    private static final String[] PREFETCH_COLIDS = new String[] { "SYUI", "PNAM", "N___", "MODY" };
    private static final String[] PREFETCH_FIELDS = new String[] { "STYIUID", "PNAME", "N", "MODALITY" };
    /**
     * Every main query starts with these two columns. nextRow and findRowByID read them by name,
     * and getNeighbourRowsByValues reads column 1, so STYIUID must stay first.
     */
    private static final String BASE_SELECT_FIELDS = "s.STYIUID, SRCSTUDY";
    /**
     * Alias of the computed access-filter column. createQuery keeps only rows where it is true
     * through HAVING, and nextRow stores it in the row values as "true" or "false".
     */
    public final static String NONRESTRICTED = "nonRestricted";
    /**
     * Results larger than this are only written to syslog by generateResult; they are not cut.
     */
    private final static int HUGERESULTLIMIT = 2000;

    String m_studyTable;
    String m_objectTable;
    String m_cacheTable;
    String m_reportTable;
    // this part of where clause is used on each call of createQuery
    String m_extraWhereClausePart = "";
    /**
     * Comma-separated database names of the listed fields that live in Dcstudy. createQuery
     * rebuilds it on every call, and fillStudyValues selects exactly these columns.
     */
    String m_studySelect;
    /**
     * Field ID to database name. A database name can hold several comma-separated columns, whose
     * values fillStudyValues joins with '_'. The map is created once and only added to.
     */
    Properties m_studyDbNames;
    /**
     * Field ID to database name for fields read per row from the object table by fillObjectValues;
     * null when no listed field belongs to Dcobject.
     */
    Properties m_objectDbNames;
    /**
     * Zero-based index of the first row on the requested page; 0 when the whole result is listed.
     */
    int m_firstRow;
    /**
     * Page size, or -1 when the whole result is listed, which turns off the page end check in
     * nextRow.
     */
    int m_countRows;
    /**
     * Rows consumed from m_rs so far, counting skipped rows and the final failed read; nextRow
     * derives m_numOfResult from it.
     */
    int m_rowCounter;
    /**
     * Values of -1 or 0 mean no limit in nextRow; a positive value hides rows past it.
     */
    int m_rowLimit = -1;
    /**
     * Values of the current row: field ID to String[]. nextRow and findRowByID clear and refill it
     * for each row.
     */
    Hashtable m_rowValues;
    /**
     * Set by createQuery when LOAD is listed; only then does fillCacheState query the cache table
     * per row.
     */
    boolean m_getWstCacheState;
    /**
     * Set by createQuery when RPDT is listed; only then does fillReportDateTime query per row.
     */
    boolean m_getReportDateTime;
    /**
     * When true, the main query groups by study and carries PNAME, MODALITY and a row count. The
     * local-only condition is dropped, and expandRow copies the prefetch columns instead of the
     * listed fields.
     */
    boolean m_prefetch;
    boolean m_priorityFirst;
    boolean m_changedFirst;
    // if it is true then only studies loaded on our workstation (cache table) are listed
    boolean localOnly;
    /** Status boundary below which priority studies are sorted first. */
    int m_highBoundary;
    /**
     * When true, page and page size are ignored and nextRow returns every row.
     */
    boolean m_listWholeTable;
    /**
     * When true, createQuery leaves out both the HAVING restriction on the select and the access
     * filter on the count query.
     */
    boolean m_ignoreGlobalRestriction = false;

    /**
     * Default m_requiredFields set by initWorklistResult; ignoreRequiredFields replaces it with an
     * empty array.
     */
    static final String wlrRequiredFields[] = { "PANM",
                                                "DATE",
                                                "SYUI",
                                                "SSUI",
                                                "STAT",
                                                "PRST",
                                                "NIMG",
                                                "NIST",
                                                "CHGD",
                                                "NSRC",
                                                "SONR"
    };


    /**
     * A global result gets no FOLDER condition in whereClause.
     */
    public void setGlobal(boolean global) {
        isGlobal = global;
    }
    private boolean isGlobal = false;

    public void setIgnoreGlobalRestriction(boolean m_ignoreGlobalRestriction) {
        this.m_ignoreGlobalRestriction = m_ignoreGlobalRestriction;
    }

    /**
     * Ignore required fields for records.
     */
    public void ignoreRequiredFields() {
        m_requiredFields = new String[] {};
    }


    /**
     * Shared by every constructor after super has stored the table params. It casts them to
     * WorklistTableParams, so any other params type fails here with ClassCastException. It copies
     * the listing flags and row limit, and sets m_highBoundary to 100 for the priority sort.
     */
    private void initWorklistResult(boolean whole) {
        m_rowValues = new Hashtable();
        m_studyTable = IMEnv.getEnv("STUDYTBL");
        m_objectTable = IMEnv.getEnv("OBJECTTBL");
        m_reportTable = IMEnv.getEnv("REPORTTBL");
        m_cacheTable = IMEnv.getEnv("CACHETBL");
        // Falls back to a fixed cache table name when CACHETBL is not set in the environment.
        if (m_cacheTable == null)
            m_cacheTable = "CacheState";
        m_requiredFields = wlrRequiredFields;
        m_expMode = m_tableParams.getExpMode();
        WorklistTableParams tableParams = (WorklistTableParams)m_tableParams;
        m_prefetch = tableParams.isPrefetch();
        m_priorityFirst = tableParams.isPriorityFirst();
        m_changedFirst = tableParams.isChangedFirst();
        localOnly = tableParams.isLocalOnly();
        m_rowLimit = tableParams.getRowLimit();
        m_listWholeTable = whole;
        m_highBoundary = 100;
        m_recordSource = "LOCAL";
        m_getWstCacheState = false;
        m_getReportDateTime = false;
    }

    /**
     * Whole listing follows the descriptor's updating flag, so a refreshing descriptor lists every
     * requested row without paging.
     */
    public WorklistResult (TableDescriptor desc) {
        super(desc);
        initWorklistResult(desc.isUpdating());
    }

    public WorklistResult (TableDescriptor desc, boolean whole) {
        super(desc);
        initWorklistResult(whole);
    }

    /**
     * Create ResultSet. In case "whole" is true all rows in suite of
     * requested rows are listed. If "whole" is false
     * an expected page is listed only.
     * @param fManager field manager
     * @param tManager table parameters
     * @param whole flag
     */
    public WorklistResult (FieldManager fManager, TableParams tManager, boolean whole) {
        super(fManager, tManager, null);
        initWorklistResult(whole);
    }

    /**
     * clausePart is appended as is after the generated where clause on every createQuery call, so
     * it must start with " AND" like the other parts.
     */
    public WorklistResult (FieldManager fManager, TableParams tManager, boolean whole, String clausePart) {
        this(fManager, tManager, whole);
        m_extraWhereClausePart = clausePart;
    }

    /**
     * Caps the parent's count at the row limit when the limit is not negative. Example: limit 500
     * with 1200 matching rows gives 500; the default -1 returns the full count.
     */
    @Override
    public int countAll() {
        if (m_rowLimit < 0)
            return super.countAll();
        return Math.min(m_rowLimit, super.countAll());
    }

    public void setHighBoundary(int boundary) {
        m_highBoundary = boundary;
    }

    public int getHighBoundary() {
        return m_highBoundary;
    }

    /**
     * Adds the prefetch columns when asked, then the NONRESTRICTED column. That column is the
     * access filter minus its first four characters (its leading " AND"), wrapped in parentheses
     * and substituted, or the literal true when there is no filter or the descriptor is updating.
     * Example: " AND STYIUID='x'" gives "(s.STYIUID='x') as nonRestricted".
     */
    protected String selectClause(boolean prefetch) {
        String cl = BASE_SELECT_FIELDS;
        if (prefetch)
            cl += ",PNAME,MODALITY,COUNT(*) as N";
        String rs = "true";
        String ff = "";
        if (m_descriptor == null || !m_descriptor.isUpdating())
            ff = ((WorklistTableParams)m_tableParams).getAccessFilterClause();
        if (ff.length() > 0)
            rs = "(" + doAllSubstitutions(ff.substring(4)) + ")";
        // Selecting the restriction as a column lets createQuery filter on it in HAVING while
        // nextRow still reads it per row.
        cl += "," + rs + " as " + NONRESTRICTED;
        return cl;
    }

    /**
     * Study table alias s, with each flag adding a LEFT JOIN keyed on s.SRCSTUDY. Left joins keep
     * studies that have no match, but they can repeat a study, which is why createQuery uses
     * DISTINCT or count(DISTINCT s.STYIUID). The report join takes only ITYPE 'REPORT' rows and
     * reaches their object row as o2 through PBRIUID. The cache join is limited to the given
     * workstation.
     */
    protected String fromClause(boolean withObject, boolean withCache, boolean withReport, String workstationId) {
        String fromClause = m_studyTable + " as s ";
        if (withObject)
            fromClause = fromClause +
                " LEFT JOIN " + m_objectTable + " as o ON o.STYIUID=s.SRCSTUDY ";
        if (withReport) {
            fromClause += " LEFT JOIN " + m_reportTable + " as r" +
                    " ON r.STYIUID=s.SRCSTUDY AND r.ITYPE='REPORT'" +
                    " LEFT JOIN " + m_objectTable + " as o2" +
                    " ON r.PBRIUID=o2.SOPIUID ";
        }
        if (withCache)
            fromClause = fromClause +
                " LEFT JOIN " + m_cacheTable + " as c ON (c.STYIUID=s.SRCSTUDY AND c.WSID='" + workstationId + "') ";
        return fromClause;
    }

    /**
     * Puts "o." before each OBJECTFIELDS name that stands as its own token. The name must be at
     * the start or after a space, comma or '(', and at the end or before a space, comma, ')', '=',
     * '<', '>' or '!'. Example, with X an object field: "(X>0 OR YX=1)" becomes "(o.X>0 OR YX=1)",
     * because YX has 'Y' before it.
     */
    private static String replaceObjectFields(String whereClausePart) {
        String rs = whereClausePart;
        String chBefore = " ,(";
        String chAfter = " ,)=<>!";
        for (int i = 0; i < OBJECTFIELDS.length; i++) {
            String of = OBJECTFIELDS[i];
            // After an insert the search resumes at p + 3, past the added "o."; that occurrence
            // now has '.' before it, so it is never prefixed twice.
            for (int p = rs.indexOf(of); p > -1; p = rs.indexOf(of, p + 3)) {
                if (!((p == 0 || -1 < chBefore.indexOf(rs.charAt(p-1))) &&
                        (p + of.length() == rs.length() || -1 < chAfter.indexOf(rs.charAt(p + of.length())))))
                    continue;
                Helper.DEBUG("replaceObjectFields", "p=" + p + " result.charAt(p-1)=" + (p > 0 ? rs.charAt(p-1) : ' ') + " result.cha");
                rs = rs.substring(0, p) + "o." + rs.substring(p);
            }
        }
        return rs;
    }

    /**
     * Order matters. STYIUID is qualified as s.STYIUID first, so the object-field pass sees '.'
     * before it and leaves it alone. LOADED is wrapped so a study with no cache row, null from the
     * left join, counts as 0.
     */
    private static String doAllSubstitutions(String whereClausePart) {
        return replaceObjectFields(
            Helper.replace(Helper.replace(whereClausePart, "STYIUID", "s.STYIUID"),
                    "LOADED", "IF(isnull(LOADED),0,LOADED)"));
    }

    /**
     * Returns a condition that starts with " AND", or an empty string, and callers strip the first
     * four characters. A refreshing descriptor lists only the studies named by request parameters
     * "id_<uid>". Otherwise it joins the filter clause, compound lists, the extra part, prefetch
     * and local conditions and the folder, and substitutes the column names.
     */
    protected String whereClause(boolean prefetch, boolean local, Properties filters) {
        if (m_descriptor!= null && m_descriptor.isUpdating()) {
            IMRequest request = m_tableParams.getRequest();
            StringBuffer clause = new StringBuffer(" AND s.STYIUID IN (");
            boolean empty = true;
            for (Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
                String n = (String)e.nextElement();
                if (!n.startsWith("id_"))
                    continue;
                // Backslashes and quotes in the ID are doubled before quoting. Example: parameter
                // "id_1.2'3" becomes '1.2''3'.
                String id = n.substring(3).replace("\\", "\\\\").replace("'", "''");
                clause.append((empty?"":", ") + "'" + id + "'");
                empty = false;
            }
            // No ID parameters gives a condition that matches nothing, so the refresh returns no
            // rows.
            if (empty)
                return " AND 1=2";
            clause.append(")");
            return clause.toString();
        }
        WorklistTableParams params = (WorklistTableParams)m_tableParams;
        String clause = m_sqlFilter.createFilterClause(filters);
        Syslog syslog = new Syslog("WorklistResult", 0, IMEnv.getEnv("LOG_FACILITY"));
        // Each compound list file that exists adds one OR term from its own filters. A list whose
        // filter clause does not start with AND adds (1=1), which makes the whole OR true. Missing
        // files are logged at level 3 and skipped.
        List compoundLists = params.getCompoundLists();
        String m_user = params.getListUser();
        if (null != compoundLists) {
            String compound = "";
            for (int i = 0; i < compoundLists.size(); i++) {
                String fileName = ((ListDescriptor)compoundLists.get(i)).getFileName();
                File file = new File(fileName);
                if (file.exists()) {
                    Properties fltrs = IMType.getSingleFilterProperties(fileName);
                    String str = m_sqlFilter.createFilterClause(fltrs).trim();
                    if (str.startsWith("AND"))
                        compound += " OR (" + str.substring(3).trim() + ")";
                    else
                        compound += " OR (1=1)";
                } else
                    syslog.syslog(3, "list not found : " + m_user + "/" + compoundLists.get(i));
            }
            // Drops the first " OR ". With a single term the outer parentheses are also removed.
            // Example: lists A and B give " AND ((A) OR (B))", and list A alone gives " AND (A)".
            if (compound.length() > 0) {
                compound = compound.substring(4);//remove " OR "
                if (compound.indexOf(") OR (") == -1)
                    compound = compound.substring(1, compound.length() - 1);
                clause += " AND (" + compound + ")";
            }
        }
        clause += m_extraWhereClausePart;
        // Prefetch rows need object rows with nonzero IROWS and ICOLUMNS. This references "o.", so
        // the object join is required, and the local-only condition is dropped.
        if (prefetch) {
            clause += " AND o.IROWS<>0 AND o.ICOLUMNS<>0";
            local = false;
        }
        // The cache condition is wrapped by doAllSubstitutions, and createQuery sees LOADED in the
        // result and adds the cache join.
        if (local)
            clause += " AND LOADED>0";
        if (!isGlobal)
            clause += " AND FOLDER='" + params.getFolderName(false) + "'";
        return doAllSubstitutions(clause);
    }

    /**
     * Returns " ORDER BY ..." or an empty string. Optional leading terms are booleans sorted DESC,
     * which puts true rows first. They cover the priority rule (the PRST column equal to 10 with
     * STAT below m_highBoundary) and the changed rule (the CHGD column equal to 'true' with STAT
     * above 0). The user sort plus extras follows, falling back to getExtraSorts when there is
     * none.
     */
    protected String createOrderClause() {
        String[] sort = getSortWithExtras(m_tableParams.getSort());
        if (sort == null)
            sort = getExtraSorts();
        String clause = "";
        if (m_priorityFirst) {
            String pS = m_sqlFilter.getDbName("PRST");
            String lS = m_sqlFilter.getDbName("STAT");
            clause += ",(" + pS + "=10 AND " + lS + "<" + m_highBoundary + ") DESC";
        }
        if (m_changedFirst) {
            String pS = m_sqlFilter.getDbName("CHGD");
            String lS = m_sqlFilter.getDbName("STAT");
            clause += ",(NOT isnull(" + pS + ") AND " + pS + "='true' AND " + lS + ">0) DESC";
        }
        // A null entry or a failed lookup ends the loop, and the terms built up to that point are
        // kept.
        try {
            for (int i = 0; i < sort.length; i++) {
                // Each sort entry is a two-character direction prefix, "a_" or "d_", followed by a
                // field ID.
                String sorter = sort[i].substring(2);
                sorter = m_sqlFilter.getDbName(sorter);
                String desc = sort[i].startsWith("d_") ? " DESC" : "";
                int start = 0;
                // A multi-column database name is split at its commas, and each column gets the
                // same direction. Example: "d_F" with F mapped to "A,B" adds ",A DESC,B DESC".
                for (int end = -1; -1 != (end = sorter.indexOf(',', start)); start = end + 1)
                    clause += "," + sorter.substring(start, end) + desc;
                clause += "," + sorter.substring(start) +  desc;
            }
        } catch (Throwable th) {
            /* DO NOTHING */
        }
        if (!"".equals(clause)) {
            clause = Helper.replace(clause, "STYIUID", "s.STYIUID");
            String wrkStnID = ((WorklistTableParams)m_tableParams).getWorkstationID();
            // In the ORDER BY, a cache row of another workstation counts as not loaded.
            clause = Helper.replace(clause, "LOADED", "IF(WSID='" + wrkStnID + "',LOADED,0)");
            // Drops the leading comma left by the first term.
            clause = " ORDER BY " + clause.substring(1);
        }
        return replaceObjectFields(clause);
    }

    /**
     * Properly defines the m_selectQuery and m_countQuery values.
     */
    protected void createQuery() {
        m_selectQuery = createQuery("");
    }

    /** Creates a query for retrieving study list.
     * The query passed is added to WHERE part of main query.
     * @param query extra section for WHERE clause.
     * @return full query.
     */
    protected String createQuery(String query) {
        // Sets the paging state, decides which joins the select and count queries need, and
        // returns the select while storing the count query in m_countQuery. A non-empty query is
        // put before the where clause; the clause keeps its leading " AND", so the result reads
        // "query AND ...". The count query joins only what its filters need, and it applies the
        // access filter directly because it has no HAVING.
        StringBuffer buffer = new StringBuffer(100);
        String[] fieldNames = getFields(m_tableParams.getFields());
        if (m_descriptor != null && m_descriptor.isUpdating())
            fieldNames = getFields(m_refreshingFields.toArray(new String[] {}));
        int page = m_tableParams.getPage();
        int pageSize = m_tableParams.getPageSize();
        Properties filters = m_tableParams.getFilters();
        IMFieldManager manager = (IMFieldManager)m_fieldManager;
        String workstationId = ((WorklistTableParams)m_tableParams).getWorkstationID();
        // Example: page 3 with page size 25 gives m_firstRow 50 and m_countRows 25; page 0 lists
        // everything.
        if (page <= 0 || pageSize <= 0 || m_listWholeTable) {
            // listing a whole suite
            m_firstRow = 0;
            m_countRows = -1;
        } else {
            // only one page should be listed
            m_firstRow = (page - 1) * pageSize;
            m_countRows = pageSize;
        }
        m_rowCounter = 0;
        // The select joins the object table for prefetch, and the cache table for local-only
        // listing without prefetch, matching whereClause, which drops the local condition under
        // prefetch. The count query starts with only the cache join.
        boolean withObject = m_prefetch;
        boolean withCache = localOnly && !m_prefetch;
        boolean withReport = false;
        boolean withObjectCount = false;
        boolean withCacheCount = localOnly && !m_prefetch;
        boolean withReportCount = false;
        m_studySelect = "";
        for (int i = 0; i < fieldNames.length; i++) {
            String cDbName = m_sqlFilter.getDbName(fieldNames[i]);
            // Dcstudy fields go into m_studySelect for fillStudyValues, and Dcobject fields are
            // read per row. A filter on an object field needs the object join in both queries.
            // LOAD is computed, and filtering on it needs the cache join.
            if (manager.isInTable(fieldNames[i], "Dcstudy")) {
                // this field should be selected from Dcstudy table
                if (m_studyDbNames == null)
                    m_studyDbNames = new Properties();
                m_studyDbNames.setProperty(fieldNames[i], cDbName);
                m_studySelect += ("," + cDbName);
            } else if (manager.isInTable(fieldNames[i], "Dcobject")) {
                // this field should be selected from Dcobject table
                if (m_objectDbNames == null)
                    m_objectDbNames = new Properties();
                m_objectDbNames.setProperty(fieldNames[i], cDbName);
                if (filters != null && filters.getProperty(fieldNames[i]) != null) {
                    withObject = true;
                    withObjectCount = true;
                }
            } else if ("LOAD".equals(fieldNames[i])) { // field LOAD is service (fake) one
                m_getWstCacheState = true; // this field should be calculated
                if (filters != null && filters.getProperty("LOAD") != null) {
                    // selecting rows by loaded flag
                    withCache = true;
                    withCacheCount = true;
                }
            }
            // Checked apart from the table tests, so RPDT is also handled when it belongs to a
            // table.
            if ("RPDT".equals(fieldNames[i])) {
                m_getReportDateTime = true; // need to take data from report
                if (filters != null && filters.getProperty("RPDT") != null) {
                    // selecting rows by ReportDate_ReportTime
                    withReport = true;
                    withReportCount = true;
                }
            }
        }
        if (!"".equals(m_studySelect))
            m_studySelect = m_studySelect.substring(1);
        // The join decisions below depend on the text of these finished clauses, so they must be
        // built before the FROM parts.
        String orderClause = createOrderClause();
        String whereClause = whereClause(m_prefetch, localOnly, filters);
        String accessFilter = "";
        if (m_descriptor == null || !m_descriptor.isUpdating())
            accessFilter = doAllSubstitutions(((WorklistTableParams)m_tableParams).getAccessFilterClause());
        // Sorting on LOADED needs the cache join only in the select, since the count query has no
        // ORDER BY.
        if (-1 != orderClause.indexOf("LOADED"))
            withCache = true;
        if (-1 != whereClause.indexOf("LOADED") || -1 != accessFilter.indexOf("LOADED")) {
            withCache = true;
            withCacheCount = true;
        }
        if (-1 != orderClause.indexOf("o2.IMGDATE") || -1 != orderClause.indexOf("o2.IMGTIME"))
            withReport = true;
        if (-1 != whereClause.indexOf("o2.IMGDATE") ||
                -1 != whereClause.indexOf("o2.IMGTIME") ||
                -1 != accessFilter.indexOf("o2.IMGDATE") ||
                -1 != accessFilter.indexOf("o2.IMGTIME")) {
            withReport = true;
            withReportCount = true;
        }
        // an object field filtered but not listed (replaceObjectFields put "o." before it)
        if (whereClause.matches("(?s).*[ ,(]o\\..*") || accessFilter.matches("(?s).*[ ,(]o\\..*")) {
            withObject = true;
            withObjectCount = true;
        }
        // Any join can repeat a study, so the select uses DISTINCT. Prefetch already groups by
        // STYIUID.
        boolean distinct = withObject || withCache || withReport;
        buffer.append("SELECT " + (distinct && !m_prefetch ? "DISTINCT " : "") + selectClause(m_prefetch));
        StringBuffer countBuffer = new StringBuffer("select count(DISTINCT s.STYIUID) as NUMOFREC");
        buffer.append(" FROM " + fromClause(withObject, withCache, withReport, workstationId));
        countBuffer.append(" FROM " + fromClause(withObjectCount, withCacheCount, withReportCount, workstationId));
        if (!"".equals(whereClause) || query.length() > 0) {
            // With no extra query the leading " AND" is cut so the clause follows WHERE directly.
            if (query.length() == 0)
                whereClause = whereClause.substring(4);
            // query (from getNeighbourRowsByValues) has no leading " AND"
            buffer.append(" WHERE " + query + whereClause);
            countBuffer.append(" WHERE " + query + whereClause);
            // accessFilter keeps its leading " AND", so it chains after the where condition.
            if ((m_descriptor == null || !m_descriptor.isUpdating()) && !m_ignoreGlobalRestriction) // restricted user
                countBuffer.append(accessFilter); // substituted as in the select, not the raw clause
        } else {
            if (!m_ignoreGlobalRestriction && accessFilter.length() > 0) // restricted user
                countBuffer.append(" WHERE " + accessFilter.substring(4));
        }
        if (m_prefetch)
            buffer.append(" GROUP BY s.STYIUID");
        // Rows failing the access filter are dropped through the NONRESTRICTED column selected by
        // selectClause.
        if (!m_ignoreGlobalRestriction)
            buffer.append(" HAVING " + NONRESTRICTED + "=true");
        buffer.append(orderClause);
        Helper.DEBUG("WorklistResult.createQuery", "the query is [" + buffer + "]");
        m_countQuery = countBuffer.toString();
        return buffer.toString();
    }

    /**
     * Runs the select, then moves to the last row and back before the first to count rows into
     * m_numOfResult. This needs a cursor that can move backwards; an SQLException during execution
     * or scrolling leaves m_numOfResult at -1 and returns false. Results above HUGERESULTLIMIT are
     * logged with the user, caller page, list names and query.
     */
    protected boolean generateResult() {
        createQuery();
        m_numOfResult = -1;
        if (m_selectQuery == null)
            return false;
        try {
            m_rs = IMEnv.getDB().prepareStatement(m_selectQuery).executeQuery();
            m_rs.last();
            m_numOfResult = m_rs.getRow();
            m_rs.beforeFirst();
        } catch (SQLException e) {
            Helper.DEBUG("WorklistResult.generateResult", "the query " +
                m_selectQuery + " throwed " + Helper.throwable2String(e));
            return false;
        }

        if (m_numOfResult > HUGERESULTLIMIT) {

            WorklistTableParams params = (WorklistTableParams)m_tableParams;
            String user = params.m_user;
            boolean isCompound = params.getCompoundListsAsParams().length() > 0;
            String listName = params.getListName(false);
            String logStr = "" +
                "The user \"" + user + "\" " +
                "requested a WorklistResult with " + m_numOfResult + " records" +
                " at page: " + Helper.getCallerJsp()
                + (listName.length() > 0 ? ", ListName=" + listName : "")
                + (isCompound ? ", " + Helper.replace(Helper.URLDecode(params.getCompoundListsAsParams().substring(2)) , "\n","+") : "")
                + ", Query was: " + m_selectQuery;

            Syslog log = new Syslog("WorklistResult.java", 0, IMEnv.getEnv("LOG_FACILITY"));
            log.syslog(6, logStr);
        }

        m_hasResult = true;
        return true;
    }


    /**
     * Stores the restriction flag, then the study fields. When STYIUID is the only field, the main
     * row's UIDs are used without a query. Otherwise one query reads the study row, and
     * multi-column values are joined with '_', with null as empty; example: "A,B" with A='x' and B
     * null gives "x_". It returns false only on SQLException. A missing row still returns true
     * with just the flag stored.
     */
    private boolean fillStudyValues(String studyUid, String srcStudy, Hashtable holder, boolean nonRestricted) {
        holder.put(NONRESTRICTED, new String[] { "" + nonRestricted });
        if ("STYIUID".equals(m_studySelect)) {
            // the only one field is STYIUID
            holder.put("SYUI", new String[] { studyUid });
            holder.put("SSUI", new String[] { srcStudy });
            return true;
        }
        String clause = " where STYIUID='" + studyUid + "'";
        String sql = "select " + m_studySelect + " from " +
                m_studyTable + clause;
        boolean recordExists;
        PreparedStatement st = null;
        try {
            st = IMEnv.getDB().prepareStatement(sql);
            ResultSet rst = st.executeQuery();
            if (rst.next()) {
                Enumeration e = m_studyDbNames.propertyNames();
                while (e.hasMoreElements()) {
                    String fieldName = (String)e.nextElement();
                    String dbName = m_studyDbNames.getProperty(fieldName);
                    StringTokenizer tok = new StringTokenizer(dbName, ",");
                    String value = "";
                    while (tok.hasMoreTokens()) {
                        String lvl = rst.getString(tok.nextToken());
                        if (lvl == null)
                            lvl = "";
                        value += ("_" + lvl);
                    }
                    if (value.length() > 0)
                        value = value.substring(1);
                    holder.put(fieldName, new String[] { value });
                }
            }
            rst.close();
            recordExists = true;
        } catch (SQLException e) {
            DEBUG(e.toString());
            recordExists = false;
        } finally {
            closeStatement(st);
        }
        return recordExists;
    }

    /**
     * For each object field, collects the distinct non-empty values from object rows of the study
     * whose FNAME does not start with "SR", sorted. A field with no values is left out of holder,
     * so getFieldValue returns its default. SQL errors skip that field.
     */
    private void fillObjectValues(String studyUid, Hashtable holder) {
        if (null == m_objectDbNames)
            return;
        Enumeration e = m_objectDbNames.propertyNames();
        while (e.hasMoreElements()) {
            String fn = (String)e.nextElement();
            String dbn = m_objectDbNames.getProperty(fn);
            String sql = null;
            String dbn2 = dbn.replace(',', '_');
            if (dbn.indexOf(",") == -1) {
                sql = "select distinct " + dbn +
                    " from " + m_objectTable +
                    " where STYIUID='" + studyUid + "' and FNAME not like 'SR%'" +
                    " order by " + dbn;
            } else {
                // Example: "A,B" becomes "CONCAT(A,'_',B) as A_B", and the alias is the name read
                // back from the result.
                String concatArgs = Helper.replace(dbn, ",", ",'_',");
                sql = "select distinct CONCAT(" + concatArgs + ") as " + dbn2 +
                    " from " + m_objectTable +
                    " where STYIUID='" + studyUid + "' and FNAME not like 'SR%'" +
                    " order by " + dbn2;
            }
            PreparedStatement st = null;
            try {
                st = IMEnv.getDB().prepareStatement(sql);
                ResultSet rst = st.executeQuery();
                Vector v = new Vector();
                while (rst.next()) {
                    String rf = rst.getString(dbn2);
                    if (rf != null && !"".equals(rf))
                        v.add(rf);
                }
                rst.close();
                if (!v.isEmpty())
                    holder.put(fn, v.toArray(new String[] {}));
            } catch (SQLException ex) {
            } finally {
                closeStatement(st);
            }
        }
    }

    /**
     * Stores LOADED of this study on the given workstation, or "0" when there is no cache row.
     * After an SQLException the stored element is null.
     */
    private void fillCacheState(String studyUid, String workstationId, Hashtable holder) {
        if (!m_getWstCacheState)
            return; // no need to get this value
        String ans = null;
        Statement st = null;
        try {
            st = IMEnv.getDB().createStatement();
            ResultSet rstSet = st.
                    executeQuery("SELECT LOADED FROM " + m_cacheTable + " WHERE WSID='" +
                    workstationId + "' AND STYIUID='" + studyUid + "'");
            ans = rstSet.next() ? rstSet.getString("LOADED") : "0";
        } catch (SQLException e) {
            DEBUG(e.getMessage());
        } finally {
            closeStatement(st);
        }
        holder.put("LOAD", new String[] { ans });
    }

    /**
     * Stores IMGDATE and IMGTIME of the first report object found, joined by '_', or an empty
     * string when there is none. The table names here are fixed rather than read from the
     * environment.
     */
    private void fillReportDateTime(String studyUid, Hashtable holder) {
        if (!m_getReportDateTime)
            return; // no need to do so
        String sql = "select distinct IMGDATE,IMGTIME from Dcobject as o " +
                "inner join Dcreport as r on r.PBRIUID=o.SOPIUID AND r.ITYPE='REPORT' " +
                "where o.STYIUID='" + studyUid + "'";
        String rDate = "";
        Statement st = null;
        try {
            st = IMEnv.getDB().createStatement();
            ResultSet rst = st.executeQuery(sql);
            if (rst.next())
                rDate = rst.getString("IMGDATE") + "_" + rst.getString("IMGTIME");
        } catch (SQLException e) {
            DEBUG(e.getMessage());
        } finally {
            closeStatement(st);
        }
        holder.put("RPDT", new String[] { rDate });
    }

    /**
     * Called for next row.
     * @return true - in case next row exists, false otherwise
     */
    protected boolean nextRow() {
        if (m_rs == null)
            return false;
        boolean rowExists = false;
        try {
            // Skips the rows before the page; it runs only until m_rowCounter reaches m_firstRow,
            // so later calls skip nothing.
            while (m_rowCounter < m_firstRow && m_rs.next())
                m_rowCounter++;
            if (m_countRows == -1)
                rowExists = m_rs.next();
            else
                rowExists = m_rowCounter < m_firstRow + m_countRows && m_rs.next();
        } catch (SQLException e) {
            Helper.DEBUG("WorklistResult.nextRow", Helper.throwable2String(e));
        }
        // Example: with limit 100, the call reaching the 101st row finds m_rowCounter at 100, so
        // that row is hidden and the count ends above the limit.
        if (m_rowLimit > 0 && m_rowCounter >= m_rowLimit && rowExists) { // m_rowCounter: index of this row
            // the row past the limit is not shown; counting it marks the result incomplete
            rowExists = false;
            m_rowCounter++;
        }
        String cStudyUid = null;
        String cSrcStudy = null;
        if (rowExists) {
            m_rowValues.clear();
            try {
                cStudyUid = m_rs.getString("STYIUID");
                cSrcStudy = m_rs.getString("SRCSTUDY");
                boolean nonRestricted = m_rs.getBoolean(NONRESTRICTED);
                rowExists = fillStudyValues(cStudyUid, cSrcStudy, m_rowValues, nonRestricted);
                fillObjectValues(cSrcStudy, m_rowValues);
                fillCacheState(cSrcStudy, ((WorklistTableParams)m_tableParams).getWorkstationID(), m_rowValues);
                fillReportDateTime(cSrcStudy, m_rowValues);
            } catch (SQLException e) {
                Helper.DEBUG("WorklistResult.nextRow", Helper.throwable2String(e));
                rowExists = false;
            }
        }
        // Counts every call, including the one that finds no row; the else branch below subtracts
        // that call.
        m_rowCounter++;
        // On the last row of a page the rest of the cursor is drained so m_numOfResult holds the
        // total. Example: 35 rows, page 2, size 10: the counter reaches 20 after the page, and 15
        // more rows give 35. When the whole result is listed, m_countRows is -1, so the total
        // comes from the final failed call instead.
        if (rowExists && m_rowCounter == m_firstRow + m_countRows) {
            if (!m_prefetch) {
                try {
                    while (m_rs.next())
                        m_rowCounter++;
                } catch (SQLException e) {
                }
                m_numOfResult = m_rowCounter;
            }
        } else if (!rowExists)
            m_numOfResult = m_rowCounter-1;
        return rowExists;
    }

    /**
     * Prepare the result for listing from beginning.
     * @return true successful, false otherwise
     */
    public boolean reset() {
        boolean result = super.reset();
        if (result)
            m_rowCounter = 0;
        return result;
    }

    /**
     * Main cursor moves to expected row. In case of success ResultSet
     * fill all cache fields for that record.
     * @param idField row id
     * @return array of neighbour row IDs.
     */
    public String[] findRowByID(String idField) {
        if (m_rs == null)
            return null;
        reset();
        String[] neighbours = new String[] { null, null };
        boolean found = false;
        boolean nonRestricted = false;
        String cSrcStudy = null;
        try {
            while (m_rs.next()) {
                String cStudyUid = m_rs.getString("STYIUID");
                if (idField.equals(cStudyUid)) {
                    found = true;
                    cSrcStudy = m_rs.getString("SRCSTUDY");
                    nonRestricted = m_rs.getBoolean(NONRESTRICTED);
                } else {
                    if (found) {
                        neighbours[1] = cStudyUid;
                        break;
                    } else
                        neighbours[0] = cStudyUid;
                }
            }
            if (!found)
                return null;
        } catch (SQLException e) {
        }
        m_rowValues.clear();
        if (!fillStudyValues(idField, cSrcStudy, m_rowValues, nonRestricted))
            return null;
        fillObjectValues(cSrcStudy, m_rowValues);
        fillCacheState(cSrcStudy, ((WorklistTableParams)m_tableParams).getWorkstationID(), m_rowValues);
        fillReportDateTime(cSrcStudy, m_rowValues);
        return neighbours;
    }

    /**
     * Joins several values with a backslash. Example: {"CT","MR"} gives "CT\MR"; an empty array
     * gives an empty string, and a missing field gives alt.
     */
    protected String getFieldValue(String fieldName, String alt) {
        String[] v = getFieldValues(fieldName);
        if (v == null)
            return alt;
        String result = "";
        for (int i = 0; i < v.length; i++)
            result += ("\\" + v[i]);
        if (!"".equals(result))
            result = result.substring(1);
        return result;
    }

    /**
     * Returns null before generateResult even if m_rowValues holds data.
     */
    protected String[] getFieldValues(String fieldName) {
        if (m_rs == null)
            return null;
        return (String[])m_rowValues.get(fieldName);
    }

    /**
     * Fast retrieve prefetch values.
     * @param fieldName field name
     * @param alt default value
     * @return string representation of value requested
     */
    public String getPrefetchFieldValue(String fieldName, String alt) {
        if (m_rs == null)
            return alt;
        String result = null;
        try {
            result = m_rs.getString(fieldName);
        } catch (SQLException e) {
        }
        return result == null ? alt : result;
    }

    public String getPrefetchFieldValue(String fieldName) {
        return getPrefetchFieldValue(fieldName, null);
    }

    /**
     * Returns boolean defined is specified study UID included into current worklist and
     * corresponds the $ACCESSLIST session variable.
     * @param idField study UID
     * @return true if include, false otherwise
     */
    public boolean isInAccessList(String idField) {
        if(idField == null)
            return false;
        WorklistTableParams params = (WorklistTableParams)m_tableParams;
        String filter = " WHERE STYIUID=?";
        String af = "";
        try {
            af += params.getAccessFilterClause();
        } catch (Throwable th) {
            /* DO NOTHING */
        }
        if (!"".equals(af))
            filter = filter + " AND " + af.substring(4);
        try {
            PreparedStatement st = IMEnv.getDB().prepareStatement("SELECT STYIUID from " +
                 m_studyTable + filter);
            st.setString(1, idField);
            ResultSet rst = st.executeQuery();
            if (!rst.next())
                return false;
            rst.close();
            return true;
        } catch (SQLException ex) {
        }
        return false;
    }

    /**
     * Tells whether the current row can be opened; rows whose status
     * starts with '-' cannot.
     */
    public boolean isOpenable() {
        // A row without STAT gets the default "--", so it counts as not openable.
        return !getValue("STAT", "--").startsWith("-");
    }

    public boolean isFolder() {
      if (m_tableParams instanceof WorklistTableParams) {
          return ((WorklistTableParams)m_tableParams).isFolder();
      }
      return false;
    }

    /**
     * Gets the extra sort fields.
     * @return array of sort field names.
     */
    public String[] getExtraSorts() {
        // Used by createOrderClause when no sort is set: ascending DATE, then SYUI.
        return new String[] { "a_DATE", "a_SYUI" };
    }

    /**
     * Recursively build the partial restriction statement for the given order and order by values, starting from the e's one.
     * @param orderFds order fields array
     * @param orderVals order values
     * @param e index of the order field to start from
     * @param direction true for the following rows, false for the preceding ones
     * @return restriction statement
     */
    private String getOrderFilterPart(String[] orderFds, Properties orderVals, int e, boolean direction) {
        boolean forward = orderFds[e].startsWith("a");
        if (!direction)
            forward = !forward;
        String colId = orderFds[e].substring(2);
        String fld = ((IMFieldManager)m_fieldManager).getDbName(colId);
        int loc = fld.indexOf(",");
        if (loc != -1) {
            // it is a delimited multi field
            String firstFld = fld.substring(0, loc);
            String secondFld = fld.substring(loc+1);
            fld = "CONCAT(" + firstFld + ", '_', " + secondFld + ")";
        }
        String val = escapeLiteral(orderVals.getProperty(colId));
        if (e < orderFds.length-1)
            return "(" + fld + (forward ? ">'" : "<'") + val + "' OR " +
                fld + "='" + val + "' AND " +
                getOrderFilterPart(orderFds, orderVals, e+1, direction) + ")";
        return fld +(forward ? ">='" : "<='") + val + "'";
    }

    /**
     * String.valueOf turns a missing value into the text "null" before quotes and backslashes are
     * doubled.
     */
    private static String escapeLiteral(String value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Determines the next and the previous rows relative to the given row values
     * under the current sort order.
     * @param orderVals row values
     * @return array of length 2, suite of found neighbouring record IDs. Unexisting records contain null.
     */
    public String[] getNeighbourRowsByValues(Properties orderVals) throws SQLException {

        String[] neighbours = new String[] { null, null };
        String[] orderFds = getSortWithExtras(m_tableParams.getSort());
        // find next record
        StringBuffer filter = new StringBuffer(getOrderFilterPart(orderFds, orderVals, 0, true));
        String fld = "SYUI";
        fld = ((IMFieldManager)m_fieldManager).getDbName(fld);
        String val = escapeLiteral(orderVals.getProperty("SYUI")); // exclude the current row itself
        filter.append(" AND " + fld + "!='" + val + "'");
        String query = createQuery(filter.toString());
        Helper.DEBUG("WorklistResult.getNeighbourRowsByValues", "next query=" + query);
        ResultSet rs = IMEnv.getDB().createStatement().executeQuery(query);
        if (rs.first())
            neighbours[1] = rs.getString(1);

        // find previous record
        filter = new StringBuffer(getOrderFilterPart(orderFds, orderVals, 0, false));
        fld = "SYUI";
        fld = ((IMFieldManager)m_fieldManager).getDbName(fld);
        val = escapeLiteral(orderVals.getProperty("SYUI")); // exclude the current row itself
        filter.append(" AND " + fld + "!='" + val + "'");
        query = createQuery(filter.toString());
        Helper.DEBUG("WorklistResult.getNeighbourRowsByValues", "prev query=" + query);
        rs = IMEnv.getDB().createStatement().executeQuery(query);
        if (rs.last())
            neighbours[0] = rs.getString(1);
        return neighbours;
    }

    /**
     * Filled once when the class loads, from the field catalog: database names of Dcobject columns
     * whose COLID does not appear in any table other than Dcobject and QR. A failed query leaves
     * it empty, and then replaceObjectFields adds no prefixes.
     */
    private static final String[] OBJECTFIELDS;
    static {
        List l = new ArrayList();
        try {
            ResultSet rs = IMEnv.getDB().createStatement().executeQuery(
            "select DBNAME from Dcfields natural join Dctables where " +
                    "TABLENAME='Dcobject' AND COLID NOT IN (" +
                    "select colid from Dctables where TABLENAME not in ('Dcobject', 'QR'))");
            while (rs.next())
                l.add(rs.getString("DBNAME"));
        } catch (SQLException e) {}
        OBJECTFIELDS = (String[])l.toArray(new String[] {});
    }

    public String getExpMode() {
        return m_expMode;
    }

    /**
     * A refreshing descriptor never expands; otherwise any mode other than "none" does.
     */
    public boolean isExpanded() {
        if (m_descriptor != null && m_descriptor.isUpdating())
            return false;
        return !"none".equals(m_expMode);
    }

    public String[] getExpandModes() {
      return new String[] { "relevant priors", "all priors" };
    }

    /**
     * Rows returned by the last expandRow call; -1 before any call.
     */
    private int m_expRowsCount = -1;

    /**
     * Returns all expansion rows for current one.
     * @param session
     * @param isMyReportsOnly restrict the priors to the current user
     * @return array of single rows
     */
    public SingleRowResult[] expandRow(IMSession session, boolean isMyReportsOnly) {
        String syui = getFieldValue("SYUI", "");
        if (syui == null || syui.length() == 0)
            throw new RuntimeException("Failed to identify primary row.");
        String[] fields = getFields(m_tableParams.getFields());
        if ("all priors".equals(m_expMode) || "relevant priors".equals(m_expMode)) {
            if (m_prefetch)
                fields = PREFETCH_COLIDS;
            int expMode = "relevant priors".equals(m_expMode) ? RelevantResult.MODE_RELEVANTS : RelevantResult.MODE_ALL;
            // Moves to the next mode constant after the chosen one to restrict priors to the
            // user's own reports.
            if (isMyReportsOnly)
                expMode++;
            RelevantResult relevResult = PriorToolbox.getPriorResult(session, syui,
                    PriorToolbox.createRelevantTableParams(session), expMode, fields, m_prefetch);
            List v = new ArrayList();
            if (m_prefetch) {
                relevResult.generateResult();
                relevResult.m_wr.reset();
                while (relevResult.m_wr.next()) {
                    String priorSyui = relevResult.m_wr.getFieldValue("SYUI", null);
                    Helper.DEBUG("WorklistResult.expandRow", "relevResult for " + syui + " contains " + priorSyui);
                    if (syui.equals(priorSyui))
                        continue;
                    IMMultiValProperties holder = new IMMultiValProperties();
                    // Under prefetch, fields is PREFETCH_COLIDS, so index i lines up with
                    // PREFETCH_FIELDS.
                    for (int i = 0; i < fields.length; i++)
                        holder.setPropertyArray(fields[i], new String[]{ relevResult.m_wr.getPrefetchFieldValue(PREFETCH_FIELDS[i]) });
                    SingleRowResult r = new SingleRowResult(relevResult, holder, m_rowNum, getIDFields());
                    r.setRefreshingFields(m_refreshingFields.toArray(new String[] {}));
                    v.add(r);
                }
                relevResult.m_wr.close(); // its rows are read: the statement is released
            } else {
                while (relevResult.next()) {
                    if (syui.equals(relevResult.getFieldValue("SYUI", null)))
                        continue;
                    IMMultiValProperties holder = new IMMultiValProperties();
                    for (int i = 0; i < fields.length; i++)
                        holder.setPropertyArray(fields[i], relevResult.getFieldValues (fields[i]));
                    holder.setPropertyArray("RSRC", new String[] {relevResult.getFieldValue("RSRC", m_recordSource) });
                    SingleRowResult r = new SingleRowResult(relevResult, holder, m_rowNum, getIDFields());
                    r.setRefreshingFields(m_refreshingFields.toArray(new String[] {}));
                    v.add(r);
                }
            }
            m_expRowsCount = v.size();
            return (SingleRowResult[])v.toArray(new SingleRowResult[] {});
        }
        throw new RuntimeException("Unhandled expansion type: " + m_expMode);

    }

    public String[] getIDFields() {
      return new String[] { "SYUI" };
    }


    public int getLimit() {
        return m_rowLimit;
    }

    /**
     * Compares the limit with the parent's uncapped count, not with countAll. Example: limit 500
     * is complete for 480 rows but not for 600.
     */
    public boolean isComplete() {
        return m_rowLimit == -1 || m_rowLimit >= super.countAll() ;
    }

    /**
     * The limit is enforced while nextRow reads rows, not in the SQL; this returns true in every
     * case.
     */
    public boolean isPostLimit() {
        return true;
    }

    /**
     * The session is not used; the result is the size of the last expansion, or -1.
     */
    public int getExpandedRowCount(IMSession session) {
        return m_expRowsCount;
    }
}
