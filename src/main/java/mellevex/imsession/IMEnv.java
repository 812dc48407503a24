/*
 * Loads process-wide settings and keeps a fixed pool of shared MySQL JDBC connections. Environment
 * keys come from setenv.prp under user.home, plus ldap.cfg under CONF when that file exists, and
 * the security record comes from CONF/security.rec. Static initializers run in textual order:
 * message bundle, pool size, per-slot arrays and locks, then ENV, the connections, the security
 * properties and the dotcom reader, and last the path constants built from ENV. getDB picks a slot
 * through getBestConnection, which probes that slot and recreates it if needed before the shared
 * Connection is returned.
 */
package mellevex.imsession;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomConfigReader;
import mellevex.exception.IMException;
import mellevex.jsputil.DicomSrvToolbox;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.IMPropsConfigReader;
import mellevex.util.IMPropsConfiguration;
import mellevex.util.Syslog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * This class contains a common sets of applications from Server Core.
 * Sample applications :<BR>
 * 1. IMEnv.getENV() returns class Properties and contains data from $HOME/etc/setenv.prp<BR>
 * 2. IMEnv.getSecProp(PROP) - return value of property PROP from security recorder file ($CONF/security.rec).<BR>
 * For example, getSecProp("optTimeout") contains user timeout<BR>
 * 3. other helpers.
 */
public class IMEnv {
    /* constants used for security recs */
    public static final String DEFAULT_USERS_TIMEOUT_MINUTES = "60";
    /**
     * readSecProp falls back to INSECURE when optSecure is absent, while the field secure starts
     * as AUTO until readSecProp has run.
     */
    public static final String SECURE = "On";
    public static final String AUTO = "Auto";
    public static final String INSECURE = "Off";
    /**
     * Filled by readENV; getEnv and the path constants dereference it, so the static initializer
     * loads it before they are computed.
     */
    static Properties ENV = null;
    static ResourceBundle RESOURCE_MESSAGES = null;

    /**
     * Synchronized so concurrent first callers load the bundle once; getBundle throws
     * MissingResourceException when the bundle is absent, leaving the field null.
     */
    static synchronized void readResourceMessages() {
        if (RESOURCE_MESSAGES == null) {
            RESOURCE_MESSAGES = ResourceBundle.getBundle("mellevex.resources.Messages");
        }

    }

    static {
        // Swallowing the exception lets the class load without the bundle; getLocalMsg then
        // retries, and that retry throws to the caller.
        try {
            readResourceMessages();
        } catch (MissingResourceException mre) {
            // a missing resource bundle is ignored
        }
    }

    /**
     * Returns null when the key is absent, otherwise substitutes every $$key$$ placeholder, e.g.
     * "Hello $$user$$" with user=Ann gives "Hello Ann".
     */
    private static String getLocalMsg(String msg, Properties prop) {
        if (RESOURCE_MESSAGES == null) {
            readResourceMessages();
        }
        String res = null;
        try {
            res = RESOURCE_MESSAGES.getString(msg);
        } catch (MissingResourceException mre) {
        }

        if (res == null) {
            return null;
        }

        if (prop == null) {
            return res;
        }

        // propertyNames also yields default keys of prop; each key is replaced throughout the
        // whole string, in enumeration order.
        for (Enumeration e = prop.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            res = Helper.replace(res, "$$" + key + "$$", prop.getProperty(key));
        }
        return res;
    }

    public static String getLocalMessage(String msg) {
        return getLocalMessage(msg, null);
    }

    /**
     * When the key is not in the bundle, the key itself is returned as the message.
     */
    public static String getLocalMessage(String msg, Properties prop) {
        String res = getLocalMsg(msg, prop);

        if (res == null) {
            return msg;
        }

        return res;
    }

    /**
     * Only a found message is HTML-encoded; the fallback key is returned unencoded.
     */
    public static String getHtmlEncodedLocalMessage(String msg, Properties prop) {
        String res = getLocalMsg(msg, prop);

        if (res == null) {
            return msg;
        }

        return Helper.htmlEncode(res, false, true);
    }

    public static String getHtmlEncodedLocalMessage(String msg) {
        return getHtmlEncodedLocalMessage(msg, null);
    }

    /* count connection to DataBase */
    private static int CONNECTIONCOUNT = 2;

    /**
     * DB connection counter
     *
     * @return Number of JDBC connections to MySQL server
     */
    public static int getConnectionCount() {
        // Pool size is fixed once at class load.
        return CONNECTIONCOUNT;
    }

    /* Array of MySQL connection IMDBS[] */
    static Connection[] IMDBS;

    static {
        try {
            // A non-numeric MaxDBConnections keeps 2; 0 leaves empty arrays so the modulo in
            // getBestConnection throws ArithmeticException, and a negative value fails the array
            // allocation during class loading.
            CONNECTIONCOUNT = Integer.parseInt(System.getProperty("MaxDBConnections", "2"));
        } catch (NumberFormatException e) {
        }
        IMDBS = new Connection[CONNECTIONCOUNT];
    }

    /**
     * Returns false, so hasIMDBconnection goes on to the probe query.
     */
    static synchronized boolean needReconnectJDBC(int idx) {
        //  don't reinitialize!
        return false;
    }

    private static int[] connectionCounters;
    static {
        connectionCounters = new int[CONNECTIONCOUNT];
        for (int i = 0; i < CONNECTIONCOUNT; i++) {
            connectionCounters[i] = 0;
        }
    }
    /**
     * Per slot, the number of callers currently between selection and the end of the slot check in
     * getBestConnection; changed only through alterQueueSize.
     */
    private static int[] connectionQueueSizes;
    static {
        connectionQueueSizes = new int[CONNECTIONCOUNT];
        for (int i = 0; i < CONNECTIONCOUNT; i++) {
            connectionQueueSizes[i] = 0;
        }
    }
    /**
     * Rotation point: the next search starts at the slot after this one.
     */
    private static int lastReturnedConnection;
    static {
        lastReturnedConnection = 0;
    }
    /**
     * One lock object per slot, created with new so each is distinct, so checking or recreating
     * one slot does not block the others.
     */
    private static final Integer[] MUTEXES;
    static {
        MUTEXES = new Integer[CONNECTIONCOUNT];
        for (int i = 0; i < CONNECTIONCOUNT; i++) {
            MUTEXES[i] = new Integer(i);
        }
    }
    /**
     * Lock for the slot-selection step in getBestConnection.
     */
    private static final String GBCMUTEX = "gbcmutex";

    /**
     * Limit of uses before a JDBC connection is reinitialized; currently unused.
     */
    final static int JDBC_CONNECTION_LIMT = -1;
    /**
     * Class IMProperties extends Property with methods getPropertyInt(), ..
     */
    static IMProperties secProp = new IMProperties();
    /*
     * Stores values of specific rec options for older callers.
     * @deprecated
     */
    @Deprecated
    public static String secure = AUTO;
    @Deprecated
    public static String timeout = DEFAULT_USERS_TIMEOUT_MINUTES;
    /**
     * Contains Syslog instance for writting syslog messages. This value is initialized
     * first time when method debugLog is called.
     */
    static Syslog debugLogger = null;

    static DotcomConfigReader dotcomConfigReader;

    static {
        try {
            // ENV must load first because createDBconnection and readSecProp read it. A connection
            // failure is only logged and stops the loop, so that slot and the later ones stay null
            // until getBestConnection creates them; any other failure aborts class loading with a
            // RuntimeException.
            readENV();
            int ic = 0;
            try {
                for (; ic < CONNECTIONCOUNT; ic++) createDBconnection(ic);
            } catch (Throwable e0) {
                debugLog("IMEnv::INIT Initial creation of BD connections failed: " + Helper.throwable2String(e0));
            }
            readSecProp();
            dotcomConfigReader = new DotcomConfigReader();
        } catch (Throwable e) {
            debugLog("IMEnv::INIT Initializing IMEnv failed: " + Helper.throwable2String(e));
            throw new RuntimeException(Helper.throwable2String(e));
        }
    }
    /**
     * Computed after the static block, relying on ENV being loaded; a missing key yields a path
     * starting with "null", e.g. "null/archive.cfg".
     */
    public static final String TASKD_RC = getEnv("TASKD_RC");
    public static final String ARCHIVE_CONF = getEnv("ARCHIVE_VAR") + "/archive.cfg";
    public static final String GUI_CONF = getEnv("CONF") + "/gui.conf";
    public static final String SITE_CONF = getEnv("CONF") + "/site.conf";
    public static final String SECURITY_REC = getEnv("CONF") + "/security.rec";

    /**
     * Reader cache keyed by file name, or by "name & id" for the two-part lookups.
     */
    static Map<String, IMPropsConfigReader> COMMONCONFIGMAP = Collections.synchronizedMap(new HashMap<String, IMPropsConfigReader>());

    /**
     * For use as getConfigProperty("demo.cfg") Needs more generality<P>
     *
     * @param cfg Name of a configuration file
     * @return the Properties contained in the file
     */
    public static IMProperties getConfigProperties(String cfg) {
        // Map from file to its configuration reader
        IMPropsConfigReader currentIMPCReader;

        // The first request for a name creates its reader; checkAndLoad runs on every call before
        // the properties are read.
        if (!COMMONCONFIGMAP.containsKey(cfg)) {
            COMMONCONFIGMAP.put(cfg, new IMPropsConfigReader(cfg));
        }

        currentIMPCReader = COMMONCONFIGMAP.get(cfg);

        currentIMPCReader.checkAndLoad();

        return ((IMPropsConfiguration) currentIMPCReader.getConfiguration()).getProperties();
    }

    public static IMProperties getConfigProperties(String name, String id) {
        // Combined key, e.g. name "gui" and id "main" give "gui & main".
        String mid = name + " & " + id;
        if (!COMMONCONFIGMAP.containsKey(mid)) {
            COMMONCONFIGMAP.put(mid, new IMPropsConfigReader(name, id));
        }

        IMPropsConfigReader currentIMPCReader = COMMONCONFIGMAP.get(mid);

        currentIMPCReader.checkAndLoad();

        return ((IMPropsConfiguration) currentIMPCReader.getConfiguration()).getProperties();
    }

    public static IMProperties getConfigProperties(String[] conf_parsed) {
        // A one-element array selects the single-file lookup; with two or more elements, only the
        // first two are used; an empty array throws ArrayIndexOutOfBoundsException.
        if (conf_parsed.length < 2) {
            return getConfigProperties(conf_parsed[0]);
        } else {
            return getConfigProperties(conf_parsed[0], conf_parsed[1]);
        }
    }

    /**
     * This method reurns compTypePrefix for use in UserFactory
     */
    public static String getCompTypePrefix() {
        return getCompPrefix() + DicomSrvToolbox.getProductTypePrefix();
    }

    /**
     * This method reurns compPrefix for use in URL for archive
     */
    public static String getCompPrefix() {
        String pref = getEnv("COMP_PREF");
        // Null or empty COMP_PREF becomes "", so getCompTypePrefix returns just the product type
        // prefix.
        return (pref == null || pref.length() == 0) ? "" : pref;
    }

    /**
     * For use as getConfigProperty("demo.cfg","RootName")<P>
     *
     * @param cfgFileName Name of a configuration file
     * @param propName Name of demanded property
     * @param propDefault Default value if proprty not exists
     * @return Value of demanded property
     */
    public static String getConfigProperty(String cfgFileName, String propName, String propDefault) {
        return getConfigProperties(cfgFileName).getProperty(propName, propDefault);
    }

    public static String getConfigProperty(String[] conf_parsed, String prop_name, String def) {
        return getConfigProperties(conf_parsed).getProperty(prop_name, def);
    }

    /**
     * For use as getConfigProperty("demo.cfg","RootName",null)<P>
     */
    public static String getConfigProperty(String cfgFileName, String propName) {
        return getConfigProperty(cfgFileName, propName, null);
    }

    public static String getConfigProperty(String[] conf_parsed, String prop_name) {

        return getConfigProperties(conf_parsed).getProperty(prop_name, null);
    }

    /**
     * Reads ENV from $HOME/etc/setenv.prp<BR>
     */
    public static void readENV() throws IMException {
        try {
            ENV = new Properties();

            // A missing or unreadable file becomes an IMException whose message drops the
            // underlying cause.
            FileInputStream fis = new FileInputStream(System.getProperty("user.home") + "/etc/setenv.prp");
            try {
                ENV.load(fis);
            } finally {
                fis.close();
            }

            // ldap.cfg loads into the same Properties after setenv.prp, so its keys override
            // duplicates; with CONF unset, the path becomes "null/ldap.cfg".
            File other = new File(ENV.getProperty("CONF") + "/ldap.cfg");
            if (other.exists()) {
                FileInputStream fis2 = new FileInputStream(other);
                try {
                    ENV.load(fis2);
                } finally {
                    fis2.close();
                }
            }
        } catch (IOException e) {
            throw new IMException("Error loading Environment variables.");
        }
    }

    public static Properties getENV() {
        return ENV;
    }

    public static String getEnv(String property) {
        return ENV.getProperty(property);
    }

    /**
     * Reads security recorder from $CONF/security.rec<BR>
     *
     * @deprecated
     */
    @Deprecated
    public static void readSecProp() {
        // After reading the record, the two options are copied into the deprecated public fields
        // for older callers.
        secProp.recRead(ENV.getProperty("CONF") + "/security.rec");
        secure = secProp.getProperty("optSecure", INSECURE);
        timeout = secProp.getProperty("optTimeout", DEFAULT_USERS_TIMEOUT_MINUTES);
    }

    /**
     * @deprecated - for compatibility only, use class IMPropertiesConfiguration for other files
     */
    @Deprecated
    public static Properties getSecurityProperties() {
        return secProp;
    }

    /**
     * @deprecated - for compatibility only, use class IMPropertiesConfiguration for other files
     */
    @Deprecated
    public static String getSecProp(String property) {
        return secProp.getProperty(property);
    }

    /**
     * Static synchronized locks the class, not GBCMUTEX, so the decrement in getBestConnection's
     * finally block is serialized with the increments.
     */
    private static synchronized void alterQueueSize(int connection, boolean increase) {
        if (increase) {
            connectionQueueSizes[connection]++;
        } else {
            connectionQueueSizes[connection]--;
        }
    }

    /**
     * Example with 3 slots, last=0, queue sizes [0,2,1]: the candidate is slot 1 (min 2), slot 2
     * lowers the min to 1, and slot 0 is idle and wins at once. After selection, the queue count
     * is raised, the slot is probed under its own lock, and the count is lowered again before the
     * index is returned.
     */
    private static int getBestConnection() throws SQLException {
        int currentBestConnection;
        synchronized (GBCMUTEX) {
            currentBestConnection = (lastReturnedConnection + 1) % CONNECTIONCOUNT;
            int minSize = connectionQueueSizes[currentBestConnection];
            for (int i = 0; i < CONNECTIONCOUNT; i++) {
                int tmpIndex = (i + lastReturnedConnection + 1) % CONNECTIONCOUNT;
                // An idle slot ends the search immediately; otherwise the least-queued slot seen
                // is kept.
                if (connectionQueueSizes[tmpIndex] == 0) {
                    lastReturnedConnection = tmpIndex;
                    currentBestConnection = tmpIndex;
                    break;
                }
                if (connectionQueueSizes[tmpIndex] < minSize) {
                    currentBestConnection = tmpIndex;
                    minSize = connectionQueueSizes[tmpIndex];
                }
            }
            // Stored so the next caller starts searching one slot further on.
            lastReturnedConnection = currentBestConnection;
            alterQueueSize(currentBestConnection, true);
        }
        try {
            // The per-slot lock ensures only one thread recreates a given slot; a creation
            // SQLException propagates, and the finally block still restores the queue count.
            synchronized (MUTEXES[currentBestConnection]) {
                if (!hasIMDBconnection(currentBestConnection)) {
                    createDBconnection(currentBestConnection);
                }
            }
        } finally {
            alterQueueSize(currentBestConnection, false);
        }
        return currentBestConnection;
    }

    /**
     * @deprecated use IMEnv.getDB();
     */
    @Deprecated
    public static Connection getIMDB() throws IMException {
        // The original SQLException is replaced by a generic IMException message.
        try {
            return getDB();
        } catch (java.sql.SQLException e) {
            throw new IMException("Error connecting to SQL server. Try later...");
        }
    }

    public static Connection getDB() throws SQLException {
        // Callers receive the shared Connection stored in the slot, so several callers can hold
        // the same object at once.
        return IMDBS[getBestConnection()];
    }

    /**
     * Returns false if no usable connection exists; it does not create one.
     */
    static boolean hasIMDBconnection(int ind) {
        // Checks run in order: null, closed, reconnect flag, then a "select 1" probe; any
        // Throwable counts as unusable.
        if (IMDBS[ind] == null) {
            return false;
        }
        try {
            if (IMDBS[ind].isClosed()) {
                return false;
            }
            if (needReconnectJDBC(ind)) {
                return false;
            }
            Statement aux = IMDBS[ind].createStatement();
            try {
                ResultSet rs_aux = aux.executeQuery("select 1");
                rs_aux.close();
            } finally {
                aux.close();
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private static void createDBconnection(int ind) throws SQLException {
        try {
            // "imagemedical" is the default archive DB
            String dbName = "imagemedical";
            String url = "jdbc:mysql://" + ENV.getProperty("MYSQL_HOST", "localhost") + ":" + ENV.getProperty("MYSQL_TCP_PORT") + "/" + dbName + "?dontTrackOpenResources=true";

            // A missing MYSQL_JDBC_DRIVER or class falls into the Throwable branch and surfaces as
            // "No Environment for SQL connection!".
            Class.forName(ENV.getProperty("MYSQL_JDBC_DRIVER")).newInstance();
            // The slot's old connection (closed, or failing the probe) is closed before it is replaced.
            if (IMDBS[ind] != null) {
                try {
                    IMDBS[ind].close();
                } catch (SQLException e) {
                }
            }
            // Connects as ENV's USER with a null password.
            IMDBS[ind] = DriverManager.getConnection(url, ENV.getProperty("USER"), null);
        } catch (java.sql.SQLException e) {
            // SQLExceptions pass through unchanged; every other Throwable is converted.
            throw e;
        } catch (Throwable t) {
            throw new java.sql.SQLException("No Environment for SQL connection!");
        }
    }

    public static void debugLog(String message) {
        // Created on the first call using LOG_FACILITY from ENV, so this also needs ENV loaded.
        if (debugLogger == null) {
            debugLogger = new Syslog("jsplogger", 0, getEnv("LOG_FACILITY"));
        }
        debugLogger.syslog(7, message);
    }

    public static DotcomConfig getDotcomConfig() {
        // checkAndLoad runs on every call before the configuration is cast to DotcomConfig.
        dotcomConfigReader.checkAndLoad();
        return (DotcomConfig) dotcomConfigReader.getConfiguration();
    }
}
