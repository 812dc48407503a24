package mellevex.jsputil;

import mellevex.http.IMRequest;
import mellevex.lists.ListDescriptor;
import mellevex.util.IMProperties;

import java.util.Enumeration;

/**
 * Helpers for the study folders shown as lists.
 */
public class FolderToolbox {

  /** view settings of a folder that are kept besides its "qf_" filters */
  private static final String[] FOLDERPROPS = { "cFields", "cSorts", "cPageSize" };

  /**
   * Saves the view settings of the folder the request shows (columns, sorts, page size and
   * "qf_" filters) into the user's file of that folder, so the folder opens the same way next
   * time. Does nothing when the request shows no folder.
   */
  public static void saveFolderProps(IMRequest req){
    ListDescriptor ld = req.getListDescriptor();
    // A request showing no folder, or a folder without a file name, saves nothing.
    if(!ld.isStateFolder() || ld.getFileName() == null) return;
    IMProperties props = new IMProperties();
    Enumeration<String> e = req.getParameterNames();
    while(e.hasMoreElements()){
      String parName = e.nextElement();
      boolean keep = parName.startsWith("qf_");
      // The search stops at the first match; a "qf_" name skips it entirely.
      for(int i = 0; !keep && i < FOLDERPROPS.length; i++){
        keep = FOLDERPROPS[i].equals(parName);
      }
      if(keep){
        // A parameter with several values is stored as one property, its values joined by "\n".
        props.setProperty(parName, IMProperties.assemble(req.getVals(parName), "\n"));
      }
    }
    props.recWrite(ld.getFileName());
  }
}
