package mellevex.archive;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Stages studies from the archive servers to a server of this site. The URL of an archive server
 * is the value of its name in $ARCHIVE_VAR/archive.cfg.
 */
public class ArchiveRetrieve {

  static Syslog m_logger = new Syslog("ArchiveRetrieve", 0, IMEnv.getEnv("LOG_FACILITY"));

  IMSession m_is;
  String m_dest;
  boolean m_partial;

  /**
   * @param dest the DICOM AE title of the server to stage to, null for this one
   * @param partial stage the parts of the studies that the archive holds (not only whole studies)
   */
  public ArchiveRetrieve(IMSession is, String dest, boolean partial) {
    m_is = is;
    // The default is this server's AE title from pb-scp.cfg, falling back to $DICOM_AE_TITLE.
    m_dest = dest != null ? dest : IMEnv.getConfigProperty(IMEnv.getEnv("DICOM_VAR") + "/pb-scp.cfg", "AE_TITLE",
                                                           IMEnv.getEnv("DICOM_AE_TITLE"));
    m_partial = partial;
  }

  /**
   * Asks each study's archive server to stage it, one request a study: GET &lt;url&gt;?cDest=...
   * &amp;cPartial=...&amp;cUser=...&amp;cStudy=..., which answers "OK" once the study is staged (else
   * its error, which is returned). A staged study gets the StoreState StageState=Staged and the
   * STUDYDIR referrer archive_&lt;server&gt;_get.
   *
   * @param studies study UID -&gt; archive server
   * @return null on success, else the errors
   */
  public String getStudies(Properties studies) {
    StringBuilder errors = new StringBuilder();
    // Studies are requested one at a time, in sorted UID order.
    for (String uid : new TreeSet<String>(studies.stringPropertyNames())) {
      String server = studies.getProperty(uid);
      // A server missing from archive.cfg yields the text "null" as the base URL. URL parsing then
      // throws, and the exception text is recorded as the error.
      StringBuilder url = new StringBuilder(String.valueOf(IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, server)));
      url.append("?cDest=").append(Helper.URLEncode(m_dest)).append("&cPartial=").append(m_partial)
         .append("&cUser=").append(Helper.URLEncode(String.valueOf(m_is.regID)))
         .append("&cStudy=").append(Helper.URLEncode(uid));
      String answer;
      try {
        HttpURLConnection c = (HttpURLConnection) new URL(url.toString()).openConnection();
        // A non-200 response's body is read from the error stream, which may be null and then
        // gives an empty answer.
        InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream();
        answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        if (c.getResponseCode() != 200) answer = "HTTP " + c.getResponseCode() + " " + answer;
      } catch (Exception e) {
        answer = e.toString();
      }
      // Any answer not starting with "OK" is an error. It is logged, and the study gets no state
      // or reference.
      if (!answer.startsWith("OK")) {
        errors.append(server).append(": ").append(answer).append('\n');
        m_logger.syslog(3, "staging " + uid + " from " + server + " failed: " + answer);
        continue;
      }
      try {
        StoreState ss = new StoreState(uid);
        ss.setMode(1);
        ss.modify(Arrays.asList("--StageState", "Staged"));
        ReferenceCounter.addReference("STUDYDIR", uid, "archive_" + server + "_get");
      } catch (IMException e) {
        // A study that was staged but whose state update failed is reported under its UID, and is
        // still logged as staged below.
        errors.append(uid).append(": ").append(e.getMessage()).append('\n');
      }
      m_logger.syslog(6, "staged " + uid + " from " + server + " for " + m_is.regID);
    }
    // An empty error buffer means every study was staged.
    return errors.length() == 0 ? null : errors.toString();
  }
}
