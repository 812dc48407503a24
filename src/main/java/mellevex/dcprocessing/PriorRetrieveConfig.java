package mellevex.dcprocessing;

import mellevex.imsession.IMEnv;
import mellevex.imtables.IMFieldManager;
import mellevex.tables.FieldManager;
import mellevex.util.IMProperties;
import mellevex.util.IMPropsConfiguration;

/**
 * The rules of the prior retrieval, from $PRIOR_VAR/priorretrieve.cfg (.rec):
 * MatchFields, study fields (comma-separated) in each of which a prior must share a value with
 * the study (e.g. MODY; none: every prior matches), and MaxPriors, how many of the newest
 * matching priors are retrieved (0 or none: all).
 */
public class PriorRetrieveConfig extends IMPropsConfiguration {

  /**
   * Built once per configuration object, when it is constructed, from the environment's field,
   * type, study and object tables.
   */
  FieldManager m_fieldManager = new IMFieldManager(IMEnv.getEnv("FIELDSTBL"), IMEnv.getEnv("TYPESTBL"),
    new String[] { IMEnv.getEnv("STUDYTBL"), IMEnv.getEnv("OBJECTTBL") });

  public PriorRetrieveConfig(IMProperties props) {
    super(props);
  }

  public String[] getMatchFields() {
    String v = m_props.getProperty("MatchFields", "").trim();
    // Spaces around commas are dropped, e.g. " MODY , BPEX " gives [MODY, BPEX]; a blank value
    // gives no fields, so every prior matches.
    return v.length() == 0 ? new String[0] : v.split("\\s*,\\s*");
  }

  public int getMaxPriors() {
    try {
      // A missing, blank or non-numeric value reads as 0, which means no limit.
      return Integer.parseInt(m_props.getProperty("MaxPriors", "0").trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /** The fields the rules read from the rows of priors: the match fields and DATE. */
  public String[] getFields() {
    String[] m = getMatchFields();
    // DATE always comes last, e.g. [MODY] gives [MODY, DATE].
    String[] res = java.util.Arrays.copyOf(m, m.length + 1);
    res[m.length] = "DATE";
    return res;
  }

  /** The field manager of the prior tables (studies and objects). */
  public FieldManager getFieldManager() {
    return m_fieldManager;
  }
}
