package mellevex.lists;

import mellevex.imsession.IMEnv;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.WorklistResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.types.IMType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Where the saved user lists live and which pages show them.
 * A user's lists of a type are the .rec files (request parameters, IMProperties format) in
 * $USERS_DATA/&lt;user&gt;/filters (list type 0, the study worklist) or
 * $USERS_DATA/&lt;user&gt;/filters_&lt;type&gt;; the owner may also be "@system" or a "#group".
 * The list with the empty name (".rec") is the owner's default list, ".access.rec" the
 * restriction applied to everything the user sees.
 */
public class GenericUserList {

  /** list type of the study worklist */
  static final int STUDIES = 0;

  /** pages showing lists of type STUDIES, the index page first */
  private static final List<String> STUDYPAGES = Arrays.asList("/cases/index.jsp");

  /**
   * Returns the pages showing lists of the given type, the index page first
   * (empty for an unknown type).
   */
  public static List<String> getPages(int listType){
    // STUDYPAGES is a shared fixed-size list, so callers must not change it. An unknown type gets
    // a fresh empty list on each call.
    return listType == STUDIES ? STUDYPAGES : new ArrayList<String>();
  }

  /**
   * Returns the list type shown by the page (query part ignored), -1 when none.
   */
  static int getListType4Page(String page){
    if(page == null) return -1;
    // Only the part before the first '?' is compared, so "/cases/index.jsp?x=1" maps to STUDIES.
    if(page.indexOf('?') >= 0) page = page.substring(0, page.indexOf('?'));
    return STUDYPAGES.contains(page) ? STUDIES : -1;
  }

  /**
   * Returns the list type whose lists filter the records of the table, -1 when none.
   */
  public static int getListType4Table(String table){
    String studyTable = IMEnv.getEnv("STUDYTBL");
    // Dcstudy is used when STUDYTBL is not set. The match ignores case, so "DCSTUDY" also gives
    // STUDIES.
    if(studyTable == null) studyTable = "Dcstudy";
    return studyTable.equalsIgnoreCase(table) ? STUDIES : -1;
  }

  /**
   * Returns the folder holding the user's lists of the given type.
   */
  public static String getListFolderName(int listType, String user){
    // For user "u1", type 0 gives $USERS_DATA/u1/filters and type 3 gives
    // $USERS_DATA/u1/filters_3.
    return IMEnv.getEnv("USERS_DATA") + "/" + user + "/filters" +
      (listType == STUDIES ? "" : "_" + listType);
  }

  /**
   * Returns the file of the user's list with the given name (".access" for the restriction).
   */
  public static String getListFileName(int listType, String user, String name){
    // The empty name gives ".rec", the owner's default list.
    return getListFolderName(listType, user) + "/" + name + ".rec";
  }

  /**
   * Returns the number of studies of a saved worklist list: the worklist query with the list's
   * filters, restricted as for the list's owner; 0 for a missing list.
   */
  public static int countListElements(ListDescriptor list){
    String file = list.getFileName();
    // A missing list counts as 0 and runs no query.
    if(file == null || !new File(file).exists()) return 0;
    WorklistTableParams params = new WorklistTableParams(list.getListOwner());
    // The list file's filters are added to whatever filters the owner's params already carry; on
    // the same key the file's value wins.
    params.getFilters().putAll(IMType.getSingleFilterProperties(file));
    return new WorklistResult(IMBaseFieldManager.DEFAULTFIELDMANAGER, params, true).countAll();
  }
}
