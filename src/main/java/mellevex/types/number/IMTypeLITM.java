package mellevex.types.number;

import mellevex.imtables.UserListResult;
import mellevex.tables.Result;

import java.util.Properties;

/**
 * The number of studies of a saved list (#Items of the lists page): UserListResult writes "#"
 * for it, and the studies are counted only when the cell is shown.
 */
public class IMTypeLITM extends IMTypeNumber {

  public String displayFieldText(String value, String fid, Result result, Properties props) {
    // A value other than "#", or a missing result row, is shown as an ordinary number. Otherwise
    // the count uses the row's LUSR and LLST values, with LLST defaulting to "".
    if (!"#".equals(value) || result == null) return displayText(value);
    return String.valueOf(UserListResult.studyCounter(result.getValue("LUSR"), result.getValue("LLST", "")));
  }
}
