package mellevex.dcprocessing;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Picks the priors of a study to retrieve automatically, by the rules of a PriorRetrieveConfig.
 */
public class PriorRetrieveManager {

  PriorRetrieveConfig m_config;
  String m_study;
  /**
   * The SYUIs chosen by the last process call; process clears it first.
   */
  Set<String> m_autoRetrieve = new HashSet<String>();

  public PriorRetrieveManager(PriorRetrieveConfig config, String study) {
    m_config = config;
    m_study = study;
  }

  /**
   * Marks the rows of the priors to retrieve: of the rows other than the study itself whose match
   * fields share a value with the study's, the newest MaxPriors (by DATE). Leaves the rows rewound.
   */
  public void process(Result r, IMSession is) {
    m_autoRetrieve.clear();
    String[] fields = m_config.getMatchFields();
    List<Set<String>> own = new ArrayList<Set<String>>();
    // own.get(i) holds the study's values of fields[i], so the two lists must stay index-aligned.
    for (String f : fields) own.add(getStudyValues(f));
    List<String[]> found = new ArrayList<String[]>();
    r.reset();
    rows:
    while (r.next()) {
      String syui = r.getValue("SYUI");
      // Rows without SYUI and the study's own row are never candidates.
      if (syui == null || syui.equals(m_study)) continue;
      for (int i = 0; i < fields.length; i++) {
        Set<String> v = split(r.getValue(fields[i]));
        // Only values shared with the study remain; a field the study has no value for rejects
        // every row.
        v.retainAll(own.get(i));
        if (v.isEmpty()) continue rows;
      }
      // A missing DATE sorts as "", after every dated prior.
      found.add(new String[] { r.getValue("DATE", ""), syui });
    }
    r.reset();
    // Descending string order, which is newest first only when all dates share a fixed-width,
    // year-first form.
    found.sort((a, b) -> b[0].compareTo(a[0]));
    int max = m_config.getMaxPriors();
    // With max 2 and five matches, the two newest are taken; with 0 or less, all are.
    for (int i = 0; i < found.size() && (max <= 0 || i < max); i++) m_autoRetrieve.add(found.get(i)[1]);
  }

  public boolean isAutoRetrieveStudy(String syui) {
    return m_autoRetrieve.contains(syui);
  }

  static Set<String> split(String value) {
    // Splits multiple values on the DICOM backslash, dropping duplicates; always a new mutable
    // set, which retainAll in process needs.
    return new HashSet<String>(value == null ? new ArrayList<String>() : Arrays.asList(value.split("\\\\")));
  }

  /** The study's values of a field of the study table (composite columns joined by '_'). */
  Set<String> getStudyValues(String field) {
    String db = IMBaseFieldManager.staticGetDbName(field);
    if (db == null || db.length() == 0) return new HashSet<String>();
    try {
      PreparedStatement ps = IMEnv.getDB().prepareStatement(
        "SELECT " + db + " FROM " + IMEnv.getEnv("STUDYTBL") + " WHERE STYIUID=?");
      ps.setString(1, m_study);
      ResultSet rs = ps.executeQuery();
      String value = null;
      if (rs.next()) {
        StringBuilder sb = new StringBuilder();
        // A composite name such as "A,B" gives the column values joined by '_', e.g. "X_Y".
        for (int i = 1; i <= db.split(",").length; i++) sb.append(i > 1 ? "_" : "").append(rs.getString(i));
        value = sb.toString();
      }
      ps.close();
      return split(value);
    } catch (SQLException e) {
      // A database failure counts as no values, so this field then rejects every prior.
      Helper.DEBUG("PriorRetrieveManager.getStudyValues", field + ": " + Helper.throwable2String(e));
      return new HashSet<String>();
    }
  }
}
