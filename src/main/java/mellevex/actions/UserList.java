package mellevex.actions;

import mellevex.lists.ListDescriptor;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The user lists of the "lists" page and the actions on them.
 */
public class UserList {

  /**
   * Names of the request parameters that select a user list; any of them makes
   * IMRequest expand the list.
   */
  public static final Set<String> USERLISTFIELDS = Collections.unmodifiableSet(
    new HashSet<String>(Arrays.asList(
      ListDescriptor.LISTPARAM + "0", // the worklist
      ListDescriptor.FOLDERPARAM,
      ListDescriptor.COMPOUNDPARAM,
      ListDescriptor.CONTAINERPARAM)));
}
