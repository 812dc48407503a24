package mellevex.layout.cache;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutRoot;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The layouts of the site: $LAYOUT_DIR/&lt;name&gt;.xml, the system layouts under "system/".
 * A layout is read once and kept until its file changes.
 */
public class LayoutCache {

  /**
   * Layouts by name. Both maps are touched only inside synchronized methods.
   */
  private static final Map<String, LayoutRoot> LAYOUTS = new HashMap<String, LayoutRoot>();
  /**
   * The file's lastModified at the time the layout was read, by name.
   */
  private static final Map<String, Long> MODIFIED = new HashMap<String, Long>();

  public static File getFile(String name) {
    return new File(IMEnv.getEnv("LAYOUT_DIR"), name + ".xml");
  }

  /** The layout of the name, read anew when its file changed. */
  public static synchronized LayoutRoot getLayout(String name) throws IMException {
    File f = getFile(name);
    Long m = MODIFIED.get(name);
    // File.lastModified is 0 for a missing file. A missing file then fails in readLayout, which
    // leaves no stamp, so the read is retried on every call.
    if (m == null || m.longValue() != f.lastModified()) {
      // The layout is read before the stamp is set, so a failed read records no stamp.
      LAYOUTS.put(name, readLayout(f));
      MODIFIED.put(name, f.lastModified());
    }
    // Every caller gets this same cached instance until the file changes.
    return LAYOUTS.get(name);
  }

  /** A system layout (such as "notify"); null when it cannot be read. */
  public static LayoutRoot getSystemLayout(IMSession session, String name) {
    try {
      return getLayout("system/" + name);
    } catch (IMException e) {
      Helper.ERRORLOG("LayoutCache.getSystemLayout", name + ": " + e.getMessage());
      // Callers get null and must handle a missing or unreadable system layout.
      return null;
    }
  }

  /** A layout read from its file, not shared (the editor changes it). */
  public static LayoutRoot readLayout(File f) throws IMException {
    try (BufferedReader br = new BufferedReader(new FileReader(f))) {
      return LayoutRoot.read(br);
    } catch (IOException e) {
      throw new IMException("Cannot read layout " + f + ": " + e.getMessage());
    }
  }

  /** Writes the layout's XML to the file of the name. */
  public static synchronized void saveLayout(String name, LayoutRoot root) throws IMException {
    File f = getFile(name);
    // Creates subdirectories such as "system/" if they are missing.
    f.getParentFile().mkdirs();
    if (!Helper.writeTextFile(f.getPath(), root.generateXML("")))
      throw new IMException("Cannot write layout " + f);
    // Dropping the stamp makes the next getLayout reread the file, even if its timestamp looks
    // unchanged.
    MODIFIED.remove(name);
  }
}
