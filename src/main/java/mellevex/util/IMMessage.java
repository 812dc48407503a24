/*
 * Manages broadcast messages kept as property files in MAIN_DATA/messages. Each name has a .msg
 * file with content, creator, lifetime and optional recipient users and groups, and an .ack file
 * mapping notified_<userID> to the millisecond time that user acknowledged it. An instance holds
 * both property sets: load reads both files, save writes both, saveAck writes only
 * acknowledgements. shouldShow decides visibility from the deadline (file time plus lifetime),
 * acknowledgements and recipient lists. The edit form and parseEditResult round-trip the same
 * field names, and the static doAcknowledge serializes acknowledgements through one shared
 * instance.
 */
package mellevex.util;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.types.IMType;
import mellevex.types.enumeration.IMTypegr;
import mellevex.types.string.IMTypePN;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class IMMessage
{
  /**
   * These property keys also serve as HTML form field names in getEditForm, and parseEditResult
   * reads the same names back.
   */
  public static final String CONTENT = "content";

  private static final String LIFETIME = "lifetime";

  private static final String GROUPS = "groups";

  private static final String USERS = "users";

  /**
   * Acknowledgements are stored in the .ack properties as this prefix plus the user ID, with the
   * acknowledgement time in milliseconds as the value.
   */
  private static final String NOTIFIEDPREFIX = "notified_";

  private static final String CREATOR = "creator";

  public static final String MESSAGENAME = "messagename";

  /**
   * Units shown in the form; TIMEUNITMULTIPLIERS gives minutes per unit at the same index, so 3
   * with Hours (60) becomes 180 minutes.
   */
  private static final String[] TIMEUNITS = { "Minutes", "Hours", "Days" };

  public static final int[] TIMEUNITMULTIPLIERS = { 1, 60, 60 * 24 };

  private final IMProperties m_props = new IMProperties();

  private final IMProperties m_ackProps = new IMProperties();

  /**
   * Time of the loaded .msg file's last modification or of the last save; stays -1 until one
   * happens, which puts getDeadline at lifetime millis minus one.
   */
  private long m_fileTime = -1;

  private String m_messageName;

  /**
   * Shared by the static doAcknowledge; locking on it keeps load, check and saveAck from
   * interleaving between threads.
   */
  private static IMMessage TMPMSG = new IMMessage();

  public static final java.io.File MESSAGEDIR = new java.io.File(IMEnv
          .getEnv("MAIN_DATA")
          + "/messages");
  static {
    // Created during class initialization so later writes have a parent directory; mkdirs changes
    // nothing if it already exists.
    MESSAGEDIR.mkdirs();
  }

  public static void doAcknowledge(String messageName, String userName)
  {
    synchronized (TMPMSG) {
      // Reloads from disk each time so the shared instance holds the current state rather than a
      // previous call's.
      TMPMSG.load(messageName);
      // Only the first acknowledgement time is kept, and only the .ack file is rewritten, so the
      // .msg modification time and with it the deadline stay unchanged.
      if (TMPMSG.whenNotified(userName) == null) {
        TMPMSG.doAcknowledge(userName);
        TMPMSG.saveAck(messageName);
      }
    }
  }

  public static String[] listMessageFiles()
  {
    return MESSAGEDIR.list(new java.io.FilenameFilter() {
      public boolean accept(java.io.File dir, String name)
      {
        // Names are returned with the .msg suffix still attached; File.list returns null if the
        // directory cannot be read.
        return name.endsWith(".msg");
      }
    });
  }

  public static void delete(String messageName)
  {
    // Both files are removed independently; a missing one is skipped since the delete result is
    // not checked.
    new java.io.File(MESSAGEDIR, messageName + ".msg").delete();
    new java.io.File(MESSAGEDIR, messageName + ".ack").delete();
  }

  public static void rename(String oldName, String newName)
  {
    // The two renames are independent, so the .msg file moves even if the .ack rename does not.
    new java.io.File(MESSAGEDIR, oldName + ".msg").renameTo(new File(MESSAGEDIR,
            newName + ".msg"));
    new java.io.File(MESSAGEDIR, oldName + ".ack").renameTo(new File(MESSAGEDIR,
            newName + ".ack"));
  }

  public static boolean isMessageNameValid(String messageName)
  {
    return Helper.containsOnly(messageName, "0..9a..zA..Z _.-");
  }

  public static boolean exists(String messageName)
  {
    return new File(MESSAGEDIR, messageName + ".msg").exists();
  }

  /**
   * Vytvori zpravu urcenou skupinam a uzivatelum s danym pravem (right).
   * Jako tvurce se nastavi '@system'.
   * 
   * @param messageName
   *          zaklad jmena zpravy, za nej se prida prvni volne cislo
   * @param content
   *          obsah zpravy
   * @param right
   *          vyzadovane pravo
   * @param lifetimeMin
   *          doba zobrazeni v minutach
   * @return true, jestlize byla zprava vytvorena. Pokud false, zadna zprava
   *         nevznikla, protoze zadna skupina ani uzivatel nema pravo 'right'.
   * @throws SQLException
   */
  public static boolean createMessageByRight(String messageName,
          List<String> content, String right, long lifetimeMin)
          throws SQLException
  {
    // Set only when a row with a non-null ID is found; the message is saved only if at least one
    // of them becomes true.
    boolean gUsed = false;
    boolean uUsed = false;
    IMMessage shortMs = new IMMessage();

    shortMs.setContent(content.toArray(new String[0]));
    shortMs.setCreator("@system");
    shortMs.setLifetime(lifetimeMin);

    // seznam skupin, ktere maji dane pravo
    PreparedStatement st = IMEnv.getDB().prepareStatement("select * from"
            + " "
            + IMEnv.getEnv("GROUPSTBL")
            + " WHERE RIGHTS like ?");
    // The right is matched as a substring of RIGHTS, so right "O" matches any rights text
    // containing an O.
    st.setString(1, "%" + right + "%");
    ResultSet rs = st.executeQuery();

    List<String> grps = new ArrayList<String>();
    String aux;
    while (rs.next()) {
      aux = rs.getString("ID");
      if (aux != null) {
        grps.add(aux);
        gUsed = true;
      }
    }
    if (gUsed) {
      // Left unset when no group matched, so getGroups stays null rather than an empty list.
      shortMs.setGroups(grps.toArray(new String[0]));
    }
    st.close();

    // seznam uzivatelu, kteri maji dane pravo
    st = IMEnv.getDB().prepareStatement("select * from"
            + " "
            + IMEnv.getEnv("ACCESSTBL")
            + " WHERE RIGHTS like ?");
    st.setString(1, "%" + right + "%");
    rs = st.executeQuery();

    List<String> users = new ArrayList<String>();
    while (rs.next()) {
      aux = rs.getString("ID");
      if (aux != null) {
        users.add(aux);
        uUsed = true;
      }
    }
    if (uUsed) {
      shortMs.setUsers(users.toArray(new String[0]));
    }
    st.close();

    // pokud zadna skupina / uzivatel nema pravo right, zprava se nevytvori
    if (gUsed == false && uUsed == false) {
      return false;
    }

    // najde prvni volne jmeno zpravy s cislem, aby se neprepsala existujici
    long i = 0;
    // Appends the first unused counter: with base "note" and note0 and note1 already present, the
    // message is saved as note2.
    while (IMMessage.exists(messageName + i)) {
      i++;
    }

    // save also writes an .ack file, which for this new instance holds no acknowledgements.
    shortMs.save(messageName + i);

    return true;
  }

  public IMMessage()
  {
  }

  public IMMessage(String messageName)
  {
    load(messageName);
  }

  private void loadMsg(String fileName)
  {
    // Names without the .msg suffix are ignored and leave the current state untouched.
    if (!fileName.endsWith(".msg")) {
      return;
    }
    // Name, properties and file time are reset first, so a missing file leaves an empty message
    // with file time -1.
    m_messageName = fileName.substring(0, fileName.length() - 4);
    m_props.clear();
    m_fileTime = -1;
    File file = new File(MESSAGEDIR, fileName);

    if (!file.exists()) {
      Helper.DEBUG("IMMessage.loadFile",
              "file not found: " + file.getAbsolutePath());
      return;
    }

    m_fileTime = file.lastModified();

    m_props.recRead(file.getAbsolutePath());
    // The name is stored as a property too, so it is carried with the loaded values.
    m_props.setProperty(MESSAGENAME, m_messageName);

    loadAck(m_messageName + ".ack");
  }

  private void loadAck(String fileName)
  {
    if (!fileName.endsWith(".ack")) {
      return;
    }
    m_messageName = fileName.substring(0, fileName.length() - 4);
    // Previous acknowledgements are cleared even when no .ack file exists, so such a message has
    // no notified users.
    m_ackProps.clear();
    m_ackProps.setProperty(MESSAGENAME, m_messageName);

    File file = new File(MESSAGEDIR, fileName);

    if (!file.exists()) {
      return;
    }
    m_ackProps.recRead(file.getAbsolutePath());
  }

  public void load(String messageName)
  {
    loadMsg(messageName + ".msg");
    // loadMsg loads acknowledgements only when the .msg file exists; this call also resets them
    // when it does not.
    loadAck(messageName + ".ack");
  }

  public void save()
  {
    save(m_messageName);
  }

  public void save(String messageName)
  {
    String fileName = messageName + ".msg";
    File file = new File(MESSAGEDIR, fileName);
    m_props.recWrite(file.getAbsolutePath());
    // The file time is set to now rather than read back, so saving restarts the display period
    // from the save.
    m_fileTime = System.currentTimeMillis();
    // Acknowledgements are written alongside, so saving under a new name carries the current
    // acknowledgements with it.
    saveAck(messageName);
  }

  public void saveAck(String messageName)
  {
    String fileName = messageName + ".ack";
    File file = new File(MESSAGEDIR, fileName);
    m_ackProps.recWrite(file.getAbsolutePath());
  }

  public long getFileTime()
  {
    return m_fileTime;
  }

  public String getContent()
  {
    // Content is kept passed through Helper.htmlEncode and is returned through Helper.htmlDecode.
    return Helper.htmlDecode(m_props.getProperty(CONTENT));
  }

  public void setContent(String[] line)
  {
    StringBuffer sb = new StringBuffer("");
    for (int i = 0; i < line.length; i++) {
      // Each line is followed by a newline, so {"a","b"} becomes "a\nb\n" before encoding; a null
      // array throws.
      sb.append(line[i] + "\n");
    }
    m_props.setProperty(CONTENT, Helper.htmlEncode(sb.toString()));
  }

  public String getCreator()
  {
    return m_props.getProperty(CREATOR, "<support>");
  }

  public void setCreator(String userID)
  {
    // The default "<support>" is never stored, so it only ever appears as getCreator's fallback.
    if ("<support>".equals(userID)) {
      return;
    }
    m_props.setProperty(CREATOR, userID);
  }

  public long getDeadline()
  {
    // Example: a file modified at time T with lifetime 60 minutes gives T + 3,600,000 ms.
    return m_fileTime + getLifetimeMillis();
  }

  public long getLifetime()
  {
    if (m_props.containsKey(LIFETIME)) {
      try {
        return Long.parseLong(m_props.getProperty(LIFETIME));
      }
      catch (NumberFormatException nfe) {
      }
    }
    // A missing or non-numeric lifetime falls back to 1440 minutes, one day.
    return 60 * 24;
  }

  public long getLifetimeMillis()
  {
    return getLifetime() * 60 * 1000;
  }

  public void setLifetime(long minutes)
  {
    m_props.setProperty(LIFETIME, "" + minutes);
  }

  private List<String> getVals(String arrName)
  {
    if (!m_props.containsKey(arrName)) {
      return null;
    }

    String str = m_props.getProperty(arrName);

    List<String> groups = new ArrayList<String>();
    // Values are newline-separated; StringTokenizer skips empty tokens, so "a\n\nb" yields two
    // values.
    StringTokenizer st = new StringTokenizer(str, "\n");
    while (st.hasMoreTokens()) {
      groups.add(st.nextToken());
    }

    // Null instead of an empty list, so callers test one condition for "no recipients".
    return (groups.isEmpty()) ? null : groups;
  }

  public void setVals(String arrName, String[] vals)
  {
    // A null or empty array removes the key, so getVals then returns null and the message counts
    // as having no such recipients.
    if (vals == null || vals.length == 0) {
      m_props.remove(arrName);
      return;
    }

    String str = vals[0];
    for (int i = 1; i < vals.length; i++) {
      // Example: {"a","b"} is stored as "a\nb", the format getVals splits.
      str += ("\n" + vals[i]);
    }

    m_props.setProperty(arrName, str);
  }

  public List<String> getGroups()
  {
    return getVals(GROUPS);
  }

  public void setGroups(String[] groups)
  {
    setVals(GROUPS, groups);
  }

  public List<String> getUsers()
  {
    return getVals(USERS);
  }

  public void setUsers(String[] users)
  {
    setVals(USERS, users);
  }

  /**
   * @param userID
   * @param userGroup
   * @return true, jestlize se ma zprava zobrazit uzivateli userID
   *         se skupinou userGroup.
   */
  public boolean shouldShow(String userID, String userGroup)
  {
    // A null user never sees a message, even a global one.
    if (userID == null)
      return false;

    // nezobrazuje se, jestlize vyprsel lifetime
    if (System.currentTimeMillis() > getDeadline())
      return false;

    // nezobrazuje se, jestlize ji uzivatel uz potvrdil
    if (whenNotified(userID) != null)
      return false;

    List<String> users = getUsers();
    List<String> groups = getGroups();
    // With neither list set the message is global; otherwise a match in either the group list or
    // the user list is enough.
    if (users == null && groups == null) {
      return true;
    }
    if (groups != null && groups.contains(userGroup)) {
      return true;
    }
    if (users != null && users.contains(userID)) {
      return true;
    }

    return false;
  }

  public String getEditForm(IMSession sb, String newMessageID)
  {
    // A non-null newMessageID marks a new message and is shown as its creator instead of the
    // stored one.
    int isNewMessage = (newMessageID != null) ? 1 : 0;

    StringBuffer sb_ = new StringBuffer(1024);
    String creator = getCreator();
    if (isNewMessage != 0) {
      creator = newMessageID;
    }

    sb_.append("<table width=100% border=1 cellspacing=0 cellpadding=0"
            + " class=BgShadow>\n");
    sb_.append(Helper.header3D("Field,Edit") + "\n");

    sb_.append("<tr>\n");
    sb_.append("<td class=BgMedDark>Creator</td><td>"
            + Helper.htmlEncode(creator) + "<input type=hidden name=\""
            + CREATOR + "\" value=\"" + Helper.htmlEncode(creator) + "\"></td></tr>\n");
    if (isNewMessage != 0) {
      sb_.append("<tr><td class=BgMedDark>Message name</td>"
              + "<td><input type=\"text\" name=\"" + MESSAGENAME
              + "\" value=\"\"></td></tr>\n");
    }
    else {
      // An existing message keeps its name in a hidden field so parseEditResult can reload it.
      sb_.append("<input type=hidden name=\"" + MESSAGENAME + "\" value=\""
              + m_messageName + "\">\n");
    }

    sb_.append("<tr><td class=BgMedDark>Display to<br><i>"
            + "(select nothing to display globally)</i></td>\n");
    sb_.append("<td><table cellspacing=0 cellpadding=0><tr><td>Users:</td><td>");
    sb_.append("<select name=\"" + USERS + "\" MULTIPLE size=6>\n");
    try {
      List<String> users = getUsers();
      // Every row becomes an option, preselected when its ID is already among the message's users.
      PreparedStatement st = IMEnv.getDB().prepareStatement(
              "SELECT ID,USERNAME FROM Access ORDER BY USERNAME,ID");
      try {
        ResultSet rs = st.executeQuery();
        while (rs.next()) {
          String id = rs.getString("ID");
          String name = rs.getString("USERNAME");
          name = ((IMTypePN) IMType.getTypeFor("PN")).displayNameByFormat(name,
                  "ListNameFormat");
          boolean selected = (users != null && users.contains(id));

          sb_.append("  <option value=\"" + id + "\""
                  + ((selected) ? " SELECTED" : "") + ">" + name + " (" + id
                  + ")\n");
        }
      }
      finally {
        st.close();
      }
    }
    catch (SQLException ex) {
      Helper.DEBUG("IMMessage.getEditForm", Helper.throwable2String(ex));
      // the stored users stay selected, so that saving the form keeps them
      List<String> users = getUsers();
      for (int i = 0; users != null && i < users.size(); i++) {
        sb_.append("  <option value=\"" + Helper.htmlEncode(users.get(i))
                + "\" SELECTED>" + Helper.htmlEncode(users.get(i)) + "\n");
      }
    }
    sb_.append("</select>\n");

    sb_.append("</td><td>Groups:</td><td>");
    sb_.append("<select name=\"" + GROUPS + "\" MULTIPLE size=6>\n");
    // Group options come from the enumerated values of type "gr", preselected when already among
    // the message's groups.
    String[] groups = ((IMTypegr) IMType.getTypeFor("gr")).enumValues();
    List<String> grps = getGroups();
    for (int i = 0; i < groups.length; i++) {
      String g = groups[i];
      boolean selected = (grps != null && grps.contains(g));
      sb_.append("  <option value=\"" + g + "\""
              + ((selected) ? " SELECTED" : "") + ">" + g + "\n");
    }
    sb_.append("</select>\n");
    sb_.append("</td></tr></table></td></tr>\n");

    // prevede lifetime na nejvetsi jednotku, ktera ho beze zbytku deli
    long lifetime = getLifetime();
    int multIndex = 0;
    // Examples: 2880 minutes shows as 2 Days, 120 as 2 Hours, and 90 stays 90 Minutes.
    if (lifetime % (60 * 24) == 0) {
      lifetime = lifetime / (60 * 24);
      multIndex = 2;
    }
    else if (lifetime % 60 == 0) {
      lifetime = lifetime / 60;
      multIndex = 1;
    }
    sb_.append("<tr><td class=BgMedDark>Display for</td><td>");
    sb_.append("<input type=text name=\"" + LIFETIME + "\" value=\"" + lifetime
            + "\">&nbsp;\n");
    sb_.append("<select name=\"timeMultiplier\">\n");
    for (int i = 0; i < TIMEUNITS.length; i++) {
      // Option values are the multipliers themselves, which parseEditResult multiplies with the
      // entered number.
      sb_.append("<option value=\"" + TIMEUNITMULTIPLIERS[i] + "\""
              + ((i == multIndex) ? " selected" : "") + ">" + TIMEUNITS[i]
              + "\n");
    }
    sb_.append("</select></td></tr>\n");

    String content = getContent();
    if (content == null) {
      content = "";
    }

    sb_.append("<tr><td class=BgMedDark>Content</td><td>"
            + "<textarea cols=100 rows=10 name=\"" + CONTENT + "\">"
            + Helper.htmlEncode(content) + "</textarea>"
            + "&nbsp;&nbsp;<a href=\"JavaScript:doPreview()\">"
            + Button.getJsButton(sb, "Preview", "") + "</a></td></tr>\n");

    sb_.append("<tr><td align=right colspan=2>"
            + ((isNewMessage != 0) ? "<input type=hidden name=\"shouldReset\""
                    + " value=\"true\">"
                    : "<input type=checkbox name=\"shouldReset\" value=\"true"
                            + "\"> Clear acknowledgements&nbsp;&nbsp;")
            + Button.getJsInputButton(sb, "Save", "", "")
            + "&nbsp;&nbsp;<a href=\"JavaScript:history.back()\">"
            + Button.getJsButton(sb, "Cancel", "") + "</a></td></tr>\n");

    sb_.append("</table>\n");
    return sb_.toString();
  }

  public void parseEditResult(IMRequest req)
  {
    Helper.DEBUG("IMMessage.parseEditResult", "called");
    m_messageName = req.getVal(MESSAGENAME);
    // Without a reset the stored message is loaded, keeping its acknowledgements, and every .msg
    // property not starting with notified_ is dropped so the submitted values replace them; with a
    // reset nothing is loaded, so a fresh instance saves an empty .ack file.
    if (!"true".equals(req.getVal("shouldReset"))) {
      load(m_messageName);
      Enumeration e = m_props.keys();
      while (e.hasMoreElements()) {
        String key = (String) e.nextElement();
        if (!key.startsWith(NOTIFIEDPREFIX)) {
          m_props.remove(key);
        }
      }
    }

    setCreator(req.getVal(CREATOR));

    // Recipients are set only when submitted; because the properties were cleared above, an empty
    // selection leaves the message global.
    if (req.size("users") > 0) {
      setUsers(req.getVals("users"));
    }

    if (req.size("groups") > 0) {
      setGroups(req.getVals("groups"));
    }

    try {
      long timeMult = Long.parseLong(req.getVal("timeMultiplier"));
      // Example: 2 with multiplier 60 stores 120 minutes; non-numeric input leaves the lifetime
      // unset, which after the clearing means the one-day default.
      setLifetime(Long.parseLong(req.getVal("lifetime")) * timeMult);
    }
    catch (NumberFormatException ex) {
    }

    setContent(req.getVals(CONTENT));
  }

  public String generateQuickView(IMSession sb)
  {
    StringBuffer sb_ = new StringBuffer(1024);
    String creator = getCreator();

    sb_.append("<table border=1 cellspacing=0 cellpadding=0"
            + " class=BgShadow width=\"100%\">\n");
    sb_.append("<tr>\n");
    sb_.append("<td class=BgMedDark> Creator</td><td>"
            + Helper.htmlEncode(creator) + "</td></tr>\n");

    List<String> users = getUsers();
    List<String> groups = getGroups();

    sb_.append("<tr><td class=BgMedDark>Displayed to</td>");
    // With no recipient lists the message goes to every user, matching shouldShow.
    if (users == null && groups == null) {
      sb_.append("<td>everybody</td></tr>\n");
    }
    else { // vypise adresaty - skupiny a uzivatele
      sb_.append("<td>\n");
      sb_.append("<table><tr>");
      if (groups != null && groups.size() > 0) {
        sb_.append("<td><i>GROUPS:</i><br>\n");
        for (int i = 0; i < groups.size(); i++) {
          sb_.append(Helper.htmlEncode(groups.get(i)) + "<br>");
        }
        sb_.append("</td>\n");
      }

      if (users != null && users.size() > 0) {
        sb_.append("<td><i>USERS:</i><br>\n");
        for (int i = 0; i < users.size(); i++) {
          sb_.append(Helper.htmlEncode(users.get(i)) + "<br>");
        }
        sb_.append("</td>\n");
      }
      sb_.append("</tr></table></td></tr>\n");
    }

    // prevede lifetime na nejvetsi jednotku, ktera ho beze zbytku deli
    long lifetime = getLifetime();
    int multIndex = 0;
    // Same conversion as in getEditForm: 1440 shows as 1 Days, 180 as 3 Hours.
    if (lifetime % (60 * 24) == 0) {
      lifetime = lifetime / (60 * 24);
      multIndex = 2;
    }
    else if (lifetime % 60 == 0) {
      lifetime = lifetime / 60;
      multIndex = 1;
    }

    // The display period is counted from m_fileTime, which is the start getDeadline uses.
    sb_.append("<tr><td class=BgMedDark>Display for</td><td>" + lifetime + " "
            + TIMEUNITS[multIndex] + " from "
            + Helper.longToDateTimeSeparated(m_fileTime) + "</td></tr>\n");

    String content = getContent();
    if (content == null) {
      content = "";
    }
    sb_.append("<tr><td class=BgMedDark>Content</td><td><table"
            + " border=1><tr><td>" + content + "</td></tr></table></td></tr>\n");

    // vypise uzivatele, kteri zpravu potvrdili, s casem potvrzeni (4 na radek)
    Set notifiedUsers = getNotifiedUsers();

    if (!notifiedUsers.isEmpty()) {
      sb_.append("<tr><td class=BgMedDark>Notified users</td><td>"
              + "<table>");
      String[] userNames = (String[]) notifiedUsers.toArray(new String[0]);
      Arrays.sort(userNames);
      for (int row = 0; 4 * row < userNames.length; row++) {
        sb_.append("<tr>");
        for (int col = 0; col < 4; col++) {
          int ind = 4 * row + col;
          if (ind < userNames.length) {
            String name = userNames[ind];
            Long when = whenNotified(name);
            // A user whose stored time is not a number gets a blank cell.
            if (when != null) {
              sb_.append("<td><b>" + name + "</b>: "
                      + Helper.longToDateTimeSeparated(when.longValue())
                      + "</td>");
              continue;
            }
          }
          sb_.append("<td>&nbsp;</td>");
        }
        sb_.append("</tr>");
      }
      sb_.append("</table></td></tr>\n");
    }

    sb_.append("<tr><td align=center colspan=2><a href=\"JavaScript:"
            + "history.back()\">" + Button.getJsButton(sb, "Back", "")
            + "</a></td></tr>\n");

    sb_.append("</table>\n");
    return sb_.toString();
  }

  public Set<String> getNotifiedUsers()
  {
    // Every notified_ key counts, including ones whose stored time is not numeric.
    Iterator it = m_ackProps.keySet().iterator();
    Set<String> ret = new HashSet<String>();
    while (it.hasNext()) {
      String key = (String) it.next();
      if (key.startsWith(NOTIFIEDPREFIX)) {
        ret.add(key.substring(NOTIFIEDPREFIX.length()));
      }
    }
    return ret;
  }

  public void doAcknowledge(String userID)
  {
    // Overwrites any earlier time for the user; the static doAcknowledge checks first to keep the
    // earliest.
    m_ackProps.setProperty(NOTIFIEDPREFIX + userID, "" + System
            .currentTimeMillis());
  }

  public void clearAcknowledge(String userID)
  {
    // Removing the entry makes shouldShow display the message to that user again.
    m_ackProps.remove(NOTIFIEDPREFIX + userID);
  }

  public Long whenNotified(String userID)
  {
    // Null both when absent and when the stored value is not a number, so shouldShow treats the
    // latter as unacknowledged.
    if (!m_ackProps.containsKey(NOTIFIEDPREFIX + userID)) {
      return null;
    }
    try {
      return new Long(m_ackProps.getProperty(NOTIFIEDPREFIX + userID));
    }
    catch (NumberFormatException ex) {
    }
    return null;
  }

  public String getMessageHTML(IMSession sb)
  {
    StringBuffer html = new StringBuffer(1024);

    html.append("<table width=\"100%\" border=1 cellpadding=2 cellspacing=0"
            + " class=BgRed><tr><td>\n");
    html.append("<table width=\"100%\" border=0 cellpadding=0 cellspacing=0>"
            + "<tr><td class=BgShadow>\n");
    html.append(getContent());
    html.append("\n</td></tr><tr><td class=BgShadow align=right>");
    // The OK button opens acknowledge.jsp in a popup with the URL-encoded message name as
    // cMessage.
    html.append("<a href=\"JavaScript:jsPopup('/main/acknowledge.jsp?"
            + "cMessage=" + Helper.URLEncode(m_messageName) + "','',true,true)"
            + ";\">" + Button.getJsButton(sb, "OK", "") + "</a>&nbsp;&nbsp;");

    html.append("</td></tr></table>");
    html.append("</td></tr></table>");

    return html.toString();
  }

  public static String getPlainMessageHTML(String text)
  {
    // The capacity covers the fixed wrapper markup plus the text; a null text throws.
    StringBuffer html = new StringBuffer(125 + text.length());

    html.append("<table width=\"100%\" border=1 cellpadding=0"
            + " cellspacing=0><tr><td class=BgShadow>\n");
    html.append(text);
    html.append("\n</td></tr></table>");

    return html.toString();
  }

}
