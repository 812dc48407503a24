/*
 * Exercises IMMessage's storage in MESSAGEDIR: a saved .msg file, acknowledgements in a matching
 * .ack file, who sees a message by user, group and lifetime, renaming and deleting, messages
 * created by right, and MessageBox HTML. clean() runs after every test and removes each fixed name
 * the tests create, so reruns start empty.
 */
package mellevex.util;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

/**
 * System messages in $MAIN_DATA/messages of the sample site, and the message box.
 */
public class IMMessageTest {

  static final String N = "test_immsg";

  @After
  public void clean() {
    // N + "2" is left by the rename, and test_byright0 and test_byright1 are left by the two
    // createMessageByRight calls.
    for (String n : new String[] { N, N + "2", "test_byright0", "test_byright1" }) IMMessage.delete(n);
  }

  @Test
  public void msgAndAckRoundTrip() {
    IMMessage m = new IMMessage();
    m.setCreator("admin");
    m.setContent(new String[] { "<b>Hi</b> & \"bye\"", "line2" });
    m.setGroups(new String[] { "Admin" });
    m.setUsers(new String[] { "u1", "u2" });
    m.setLifetime(90);
    m.save(N);
    assertTrue(Arrays.asList(IMMessage.listMessageFiles()).contains(N + ".msg"));
    IMMessage r = new IMMessage(N);
    // Each content line gets a trailing newline, and HTML is stored as given.
    assertEquals("<b>Hi</b> & \"bye\"\nline2\n", r.getContent());
    assertEquals("admin", r.getCreator());
    assertEquals(Arrays.asList("Admin"), r.getGroups());
    assertEquals(Arrays.asList("u1", "u2"), r.getUsers());
    assertEquals(90, r.getLifetime());
    // shown to its users and to the members of its groups until they acknowledge it
    assertTrue(r.shouldShow("u1", "Other"));
    assertTrue(r.shouldShow("x", "Admin"));
    assertFalse(r.shouldShow("x", "Other"));
    // A null user is not shown the message even when a listed group matches.
    assertFalse(r.shouldShow(null, "Admin"));
    assertTrue(r.getMessageHTML(null).contains("'/main/acknowledge.jsp?cMessage=" + N + "'"));
    IMMessage.doAcknowledge(N, "u1");
    // The reload is needed to see the acknowledgement that doAcknowledge wrote to the file.
    r.load(N);
    assertNotNull(r.whenNotified("u1"));
    assertFalse(r.shouldShow("u1", "Admin"));
    // rename and delete take the .ack along
    IMMessage.rename(N, N + "2");
    assertFalse(IMMessage.exists(N));
    assertEquals(Collections.singleton("u1"), new IMMessage(N + "2").getNotifiedUsers());
    IMMessage.delete(N + "2");
    assertFalse(new File(IMMessage.MESSAGEDIR, N + "2.ack").exists());
    // A name containing path parts is rejected.
    assertFalse(IMMessage.isMessageNameValid("../x"));
  }

  @Test
  public void quickViewAndEditFormShowCreatorUsersAndGroupsAsText() {
    IMMessage m = new IMMessage();
    m.setCreator("a\"<b>27b");
    m.setUsers(new String[] { "<b>u27b</b>" });
    m.setGroups(new String[] { "<i>g27b</i>" });
    String view = m.generateQuickView(null), form = m.getEditForm(null, null);
    // Markup in creator, users and groups comes out escaped, both in the quick view and in the
    // edit form.
    assertTrue(view, view.contains("&lt;i&gt;g27b&lt;/i&gt;<br>") && view.contains("&lt;b&gt;u27b&lt;/b&gt;<br>"));
    assertTrue(form, form.contains("name=\"creator\" value=\"a&quot;&lt;b&gt;27b\">"));
  }

  @Test
  public void lifetimeRunsFromTheFileTime() {
    IMMessage m = new IMMessage();
    m.setContent(new String[] { "x" });
    m.save(N);
    IMMessage r = new IMMessage(N);
    assertEquals(24 * 60, r.getLifetime()); // the default: one day
    // 1440 minutes is 86,400,000 ms added to the .msg file's modification time.
    assertEquals(r.getFileTime() + 24 * 3600 * 1000L, r.getDeadline());
    assertTrue(r.shouldShow("anyone", null)); // no users and no groups: everybody
    // Backdating the file by a day and a minute puts it past the deadline. The reload makes
    // shouldShow use the new file time.
    new File(IMMessage.MESSAGEDIR, N + ".msg").setLastModified(System.currentTimeMillis() - 24 * 3600 * 1000L - 60000);
    r.load(N);
    assertFalse(r.shouldShow("anyone", null));
  }

  @Test
  public void createMessageByRightAddressesGroupsAndUsersWithTheRight() throws Exception {
    assertTrue(IMMessage.createMessageByRight("test_byright", Arrays.asList("Disk full"), "A", 30));
    assertTrue(IMMessage.createMessageByRight("test_byright", Arrays.asList("Again"), "A", 30));
    // The second call with the same base name gave suffix 1, so the first has suffix 0.
    IMMessage m = new IMMessage("test_byright0");
    assertEquals("@system", m.getCreator());
    assertTrue(m.getGroups().contains("Admin"));
    assertTrue(m.getUsers().contains("admin"));
    assertEquals("Again\n", new IMMessage("test_byright1").getContent());
    // No group or user holds "~", so nothing is created and no file appears.
    assertFalse(IMMessage.createMessageByRight("test_nobody", Arrays.asList("x"), "~", 30));
    assertFalse(IMMessage.exists("test_nobody0"));
  }

  @Test
  public void messageBoxPrintsTitleMessageAndButtons() {
    MessageBox box = new MessageBox("Oops", "50%");
    box.setMessage("It went <I>wrong</I>");
    box.addButton(new Button("/index.jsp", "Back", "Go back", true));
    String html = box.getPrintable();
    assertTrue(html.contains(">Oops</TH>"));
    assertTrue(html.contains("<H3>It went <I>wrong</I></H3>"));
    assertTrue(html.contains("<A HREF=\"/index.jsp\"><script language=\"JavaScript\">getButton(\"Back\""));
  }
}
