package mellevex.util;

import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;

import java.io.File;

/**
 * Overeni opravneni uzivatele na studii.
 * Umoznuje take overeni bezpecnostniho klice ke studii.
 */
public class Check
{
  /**
   * This constant is not read anywhere in this class. hasAccess always checks the access list
   * before the key, whatever its value.
   */
  public static final boolean PREFER_ACCESS_OVER_KEYS = true;

  /**
   * Kontroluje, zda ma dany uzivatel (reprezentovany sessionem) alespon
   * jedno z prav O, T, R.
   *  
   * @param session session uzivatele
   * @param openT je-li true, pak i pravo T je postacujici pro otevreni studie 
   * @param openR je-li true, pak i pravo R je postacujici pro otevreni studie
   * @return chybova hlaska, nebo null, ma-li uzivatel pravo studie otevirat
   */ 
  public static String checkRights(IMSession session, boolean openT, boolean openR)
  {
    boolean hasO = session.hasRight("O");
    boolean hasT = session.hasRight("T");
    boolean hasR = session.hasRight("R");

    // Right O alone is always enough. T counts only when openT is set, and R only when openR is
    // set. For example, a user with only R gets the error message unless openR is true.
    if (!hasO && !( openT && hasT ) && !( openR && hasR ) ) {
      return "The user has no right to open studies.";
    }

    return null;
  }
  
  String m_study, m_key;

  public Check(String study, String key)
  {
    m_study = study;
    m_key = key;
  }

  public String getStudy()
  {
    return m_study;
  }

  public String getKey()
  {
    return m_key;
  }

  /**
   * Kontroluje existenci studie a zda uzivateli navazanemu
   * na parametr session je dovoleno ji otevrit.
   * Nejprve se overi seznam zpristupnenych studii, pak bezpecnostni klic
   * vypocitany ze studie a session id.
   * 
   * @return chybova hlaska, nebo null, je-li pristup povolen
   */ 
  public String hasAccess(IMSession session, WorklistResult wr)
  {
    String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study);

    // A study with no repository location or no data directory is reported as nonexistent before
    // any rights are checked.
    if (dir == null || !new java.io.File(dir).exists()) {
      return "A nonexisting study (" + m_study + ") has been requested.";
    }

    // The access list takes precedence over the key. The key is cleared here, so getKey returns
    // null after access was granted this way.
    if (wr.isInAccessList(m_study)) {
      m_key = null;
      return null;
    }
    // A missing key is refused without computing anything. A given key must match the one derived
    // from the study and this session's id.
    if (m_key != null && IMKey.checkStudyKey(m_study, session._sid, m_key)) {
      return null;
    }
    
    return "A study (" + m_study + ") has been requested to which " +
      "the user has no right to read.";
  }
}
