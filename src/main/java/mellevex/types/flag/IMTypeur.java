/*
 * Defines user rights as one-character flags with display labels and renders them as text, filters
 * and an HTML rights tree. A static block fills the label table, the dependency sets between
 * rights, the order in which rights are listed (RIGHT_ORDER) and the licences each right needs.
 * getRightsForcedState merges configured forced states with licence checks. applyForcedRights uses
 * that result to rewrite any rights string into canonical order. convertInput joins the submitted
 * form values back into a flag string.
 */
package mellevex.types.flag;

import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterSearch;
import mellevex.filters.IMFilterSearchSelect;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.DualPropsConfigReader;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Rights flag type built on IMTypeFlag.
 */
public class IMTypeur extends IMTypeFlag {
  
  /**
   * Forced-state values: "on" adds a right, "off" removes it, and NONFORCED, the default for a
   * right absent from the config, keeps whatever the user has.
   */
  public static final String FORCEDON = "on" ; //$NON-NLS-1$
  public static final String NONFORCED = "" ; //$NON-NLS-1$
  public static final String FORCEDOFF = "off" ; //$NON-NLS-1$
  static final String RIGHTSFORCECFG1 = IMEnv.getEnv( "CONF" ) + "/rightsForce.cfg" ; //$NON-NLS-1$ //$NON-NLS-2$
  static final String RIGHTSFORCECFG2 = IMEnv.getEnv( "CLASSES_HOME" ) + "/mellevex/types/flag/rightsForce.cfg" ; //$NON-NLS-1$ //$NON-NLS-2$
  /**
   * getRightsForcedState takes its base forced states from this reader over the two config paths
   * above.
   */
  static final DualPropsConfigReader RIGHTSFORCECFG = new DualPropsConfigReader( RIGHTSFORCECFG1, RIGHTSFORCECFG2) ;
  /**
   * Maps each right character to the label displayLongText shows.
   */
  static Properties RIGHTS = new Properties();
  /**
   * Maps a right, or "!" followed by a right, to the set of rights listed under it; the static
   * block reads the SCHEDULING_RIGHT entry to build LICENSES_NEEDED.
   */
  static Map<String , Set<String>> RIGHTSDEPENDENCIES ;
  public static final String USE_GROUP_RIGHTS = "g"; //$NON-NLS-1$
  public static final String ADMIN_RIGHT = "A"; //$NON-NLS-1$
  public static final String ARCHIVE_RIGHT = "S"; //$NON-NLS-1$
  public static final String BILLING_RIGHT = "B"; //$NON-NLS-1$
  public static final String CORRECTION_RIGHT = "Q"; //$NON-NLS-1$
  public static final String DELETE_RIGHT = "D"; //$NON-NLS-1$
  public static final String EDIT_RIGHT = "E"; //$NON-NLS-1$
  public static final String FORWARD_EXPORT_RIGHT = "F"; //$NON-NLS-1$
  public static final String OPEN_RIGHT = "O"; //$NON-NLS-1$
  public static final String REPORT_RIGHT = "R"; //$NON-NLS-1$
  public static final String SET_STATUS_RIGHT = "G"; //$NON-NLS-1$
  public static final String TRANSCRIBE_RIGHT = "T"; //$NON-NLS-1$
  public static final String DICOM_PRINT_RIGHT = "P"; //$NON-NLS-1$
  public static final String SCHEDULING_RIGHT = "H"; //$NON-NLS-1$
  public static final String VIEW_MODIFY_RIGHT = "W"; //$NON-NLS-1$
  public static final String LIST_SAVING_RIGHT = "I"; //$NON-NLS-1$
  public static final String DUMP_RIGHT = "U"; //$NON-NLS-1$
  public static final String COPY_RIGHT = "C"; //$NON-NLS-1$
  public static final String LOGIN_RIGHT = "L"; //$NON-NLS-1$
  public static final String SUPPORT_RIGHT = "@";
  public static final String SCHEDULER_CREATE_EDIT_ORDER_RIGHT = "o";
  public static final String SCHEDULER_CREATE_EDIT_PATIENT_RIGHT = "p";
  public static final String SCHEDULER_DELETE_ORDER_PATIENT_RIGHT = "d";
  public static final String SCHEDULER_SCHEDULE_UNSCHEDULE_RIGHT = "s";
  public static final String SCHEDULER_DOUBLE_BOOKING_RIGHT = "b";
  public static final String SCHEDULER_CHECK_IN_OUT_RIGHT = "c";
  public static final String SCHEDULER_CANCEL_RIGHT = "x";
  public static final String SCHEDULER_SEE_LOG_RIGHT = "l";
  public static final String SCHEDULER_BILLING_RIGHT = "e";
  public static final String SCHEDULER_VIEW_CALENDAR_RIGHT = "v";
  public static final String SCHEDULER_CREATE_EDIT_REFERRER_RIGHT = "r";
  public static final String SCHEDULER_CREATE_EDIT_INSURER_RIGHT = "i";
  /**
   * Canonical listing order; applyForcedRights emits rights in this order, fullRight skips index
   * 0, and enumValues hands out this same array, so writing to it changes the shared order.
   */
  static String[] RIGHT_ORDER ;
  /**
   * Each number is a licence: positive means it must be present, negative means its absolute value
   * must be absent; any mismatch forces the right off.
   */
  private static Map<String , Set<Integer>> LICENSES_NEEDED ;
  private static final int INPUT_COLS = 4 ;

  /**
   * RIGHTSDEPENDENCIES must be filled before LICENSES_NEEDED, because the licence loop reads the
   * scheduling entry.
   */
  static
  {
    RIGHTS.setProperty(USE_GROUP_RIGHTS, "Use Group Rights") ; //$NON-NLS-1$
    RIGHTS.setProperty(ADMIN_RIGHT, "Admin") ; //$NON-NLS-1$
    RIGHTS.setProperty(ARCHIVE_RIGHT, "Archive") ; //$NON-NLS-1$
    RIGHTS.setProperty(BILLING_RIGHT, "Accounting") ; //$NON-NLS-1$
    RIGHTS.setProperty(CORRECTION_RIGHT, "Correction") ; //$NON-NLS-1$
    RIGHTS.setProperty(DELETE_RIGHT, "Delete") ; //$NON-NLS-1$
    RIGHTS.setProperty(EDIT_RIGHT, "Edit") ; //$NON-NLS-1$
    RIGHTS.setProperty(FORWARD_EXPORT_RIGHT, "Forward/Export") ; //$NON-NLS-1$
    RIGHTS.setProperty(OPEN_RIGHT, "Open") ; //$NON-NLS-1$
    RIGHTS.setProperty(REPORT_RIGHT, "Report") ; //$NON-NLS-1$
    RIGHTS.setProperty(SET_STATUS_RIGHT, "Set Status") ; //$NON-NLS-1$
    RIGHTS.setProperty(TRANSCRIBE_RIGHT, "Transcribe") ; //$NON-NLS-1$
    RIGHTS.setProperty(DICOM_PRINT_RIGHT, "DICOM Printing") ; //$NON-NLS-1$
    RIGHTS.setProperty(SCHEDULING_RIGHT, "Scheduling") ; //$NON-NLS-1$
    RIGHTS.setProperty(VIEW_MODIFY_RIGHT, "Worklist Configuration") ; //$NON-NLS-1$
    RIGHTS.setProperty(LIST_SAVING_RIGHT, "Create View") ; //$NON-NLS-1$
    RIGHTS.setProperty(DUMP_RIGHT, "Dump"); //$NON-NLS-1$
    RIGHTS.setProperty(COPY_RIGHT, "Copy") ; //$NON-NLS-1$
    RIGHTS.setProperty(SUPPORT_RIGHT, "Support") ; //$NON-NLS-1$
    RIGHTS.setProperty(SCHEDULER_CREATE_EDIT_ORDER_RIGHT, "Edit Orders") ; //$NON-NLS-1$
    RIGHTS.setProperty(SCHEDULER_CREATE_EDIT_PATIENT_RIGHT, "Edit Patients") ; //$NON-NLS-1$
    RIGHTS.setProperty(SCHEDULER_DELETE_ORDER_PATIENT_RIGHT, "Delete Orders/Patients") ; //$NON-NLS-1$
    RIGHTS.setProperty(SCHEDULER_SCHEDULE_UNSCHEDULE_RIGHT, "Schedule Orders") ; //$NON-NLS-1$
    RIGHTS.setProperty(SCHEDULER_DOUBLE_BOOKING_RIGHT, "Double Booking") ; //$NON-NLS-1$
    RIGHTS.setProperty(SCHEDULER_CHECK_IN_OUT_RIGHT, "Check In/Out Patient") ; //$NON-NLS-1$
    RIGHTS.setProperty(SCHEDULER_CANCEL_RIGHT, "Cancel Orders") ; //$NON-NLS-1$
    RIGHTS.setProperty(SCHEDULER_SEE_LOG_RIGHT, "Display Logs") ; //$NON-NLS-1$
    RIGHTS.setProperty(SCHEDULER_BILLING_RIGHT, "Edit Billing Data") ; //$NON-NLS-1$
    RIGHTS.setProperty(SCHEDULER_VIEW_CALENDAR_RIGHT, "View Calendar") ; //$NON-NLS-1$
    RIGHTS.setProperty(SCHEDULER_CREATE_EDIT_REFERRER_RIGHT, "Edit Referring Physicians") ; //$NON-NLS-1$
    RIGHTS.setProperty(SCHEDULER_CREATE_EDIT_INSURER_RIGHT, "Edit Insurance Providers") ; //$NON-NLS-1$
    RIGHTSDEPENDENCIES = new HashMap<String , Set<String>>() ;
    Set<String> depHelper = new HashSet<String>() ;
    // Dependencies all rights depend on enable of group rights
    depHelper.addAll( Arrays.asList( new String[] { ADMIN_RIGHT,
                                                   ARCHIVE_RIGHT,
                                                   BILLING_RIGHT,
                                                   DELETE_RIGHT,
                                                   CORRECTION_RIGHT,
                                                   EDIT_RIGHT,
                                                   FORWARD_EXPORT_RIGHT,                       
                                                   REPORT_RIGHT,
                                                   SET_STATUS_RIGHT,
                                                    TRANSCRIBE_RIGHT,
                                                    VIEW_MODIFY_RIGHT,
                                                    LIST_SAVING_RIGHT,
                                                    SUPPORT_RIGHT,
                                                    OPEN_RIGHT,
                                                    SCHEDULING_RIGHT,
                                                    DUMP_RIGHT,
                                                    COPY_RIGHT
                                    } ) ) ;
    // The "!" prefix keys the group-rights entry apart from the plain "g" right.
    RIGHTSDEPENDENCIES.put( "!" + USE_GROUP_RIGHTS, depHelper ) ; //$NON-NLS-1$
    // Dependencies related with dicom
    depHelper = new HashSet<String>() ;
    depHelper.addAll( Arrays.asList( new String[] { DICOM_PRINT_RIGHT
                                                  } ) ) ;
    RIGHTSDEPENDENCIES.put( OPEN_RIGHT, depHelper ) ;
  depHelper = new HashSet<String>() ;    
  depHelper.addAll( Arrays.asList( new String[] { 
                                                SCHEDULER_BILLING_RIGHT,
                                                SCHEDULER_CREATE_EDIT_ORDER_RIGHT,
                                                SCHEDULER_CREATE_EDIT_PATIENT_RIGHT,
                                                SCHEDULER_DELETE_ORDER_PATIENT_RIGHT,
                                                SCHEDULER_SCHEDULE_UNSCHEDULE_RIGHT,
                                                SCHEDULER_DOUBLE_BOOKING_RIGHT,
                                                SCHEDULER_CHECK_IN_OUT_RIGHT,
                                                SCHEDULER_CANCEL_RIGHT,
                                                SCHEDULER_SEE_LOG_RIGHT,
                                                SCHEDULER_VIEW_CALENDAR_RIGHT,
                                                SCHEDULER_CREATE_EDIT_REFERRER_RIGHT, 
                                                SCHEDULER_CREATE_EDIT_INSURER_RIGHT,
  } ) ) ;
  // Every scheduler right here later gets the same licence set through the loop below.
  RIGHTSDEPENDENCIES.put( SCHEDULING_RIGHT, depHelper ) ;
    RIGHT_ORDER = new String[] { USE_GROUP_RIGHTS,
                                 ADMIN_RIGHT,
                                 ARCHIVE_RIGHT,
                                 BILLING_RIGHT,
                                 CORRECTION_RIGHT,
                                 DELETE_RIGHT,
                                 EDIT_RIGHT,
                                 FORWARD_EXPORT_RIGHT,
                                 OPEN_RIGHT,
                                 REPORT_RIGHT,
                               SET_STATUS_RIGHT,
                                 TRANSCRIBE_RIGHT,
                                 DICOM_PRINT_RIGHT,
                                 SCHEDULING_RIGHT,
                                 VIEW_MODIFY_RIGHT,
                                 DUMP_RIGHT,
                                 COPY_RIGHT,
                                 LIST_SAVING_RIGHT,
                                 SUPPORT_RIGHT,
                                 SCHEDULER_CREATE_EDIT_ORDER_RIGHT,
                                 SCHEDULER_CREATE_EDIT_PATIENT_RIGHT,
                                 SCHEDULER_DELETE_ORDER_PATIENT_RIGHT,
                                 SCHEDULER_SCHEDULE_UNSCHEDULE_RIGHT,
                                 SCHEDULER_DOUBLE_BOOKING_RIGHT,
                                 SCHEDULER_CHECK_IN_OUT_RIGHT,
                                 SCHEDULER_CANCEL_RIGHT,
                                 SCHEDULER_SEE_LOG_RIGHT,
                                 SCHEDULER_BILLING_RIGHT,
                                 SCHEDULER_VIEW_CALENDAR_RIGHT,
                                                                          SCHEDULER_CREATE_EDIT_REFERRER_RIGHT,
                                                                          SCHEDULER_CREATE_EDIT_INSURER_RIGHT } ;
      
  
      LICENSES_NEEDED = new HashMap<String , Set<Integer>>() ;
      Set<Integer> licAux = new HashSet<Integer>() ;
      // One set instance is shared by all scheduler rights.
      licAux.add( new Integer( 0x20 ) ) ;
      for( String right : RIGHTSDEPENDENCIES.get( SCHEDULING_RIGHT ) )
      {
          LICENSES_NEEDED.put(  right, licAux ) ;
      }
      licAux = new HashSet<Integer>() ;
      licAux.add( new Integer( 0x200 ) ) ;
      LICENSES_NEEDED.put( REPORT_RIGHT, licAux ) ;
      LICENSES_NEEDED.put( TRANSCRIBE_RIGHT, licAux ) ;
      licAux = new HashSet<Integer>() ;
      // The negative number inverts the rule. Example: with licence 0x200 present, R and T stay
      // available and G is forced off; without it, R and T are forced off and G is not.
      licAux.add( new Integer( -0x200 ) ) ;
      LICENSES_NEEDED.put( SET_STATUS_RIGHT, licAux ) ;
  }

  /**
   * Built again on each call, so the result reflects the licences held at that moment; a licence
   * mismatch overrides a configured "on".
   */
  static IMProperties getRightsForcedState()
  {
      IMProperties result = RIGHTSFORCECFG.getProperties() ;
      for( String right : LICENSES_NEEDED.keySet() )
      {
          boolean turnOff = false ;
          for( Integer lic : LICENSES_NEEDED.get( right ) )
          {
              // Forced off when a positive licence is missing or a negative one is held.
              if( ( lic.intValue() > 0 ) != TabBean.hasLicense( Math.abs( lic.intValue()  ) ) )
              {
                  turnOff = true ;
                  break ;
              }
          }
          if( turnOff )
          {
              result.setProperty( right, FORCEDOFF ) ;
          }
      }
      return result ;
  }
  
  
  /**
   * Passing a precomputed forcedRights saves re-reading the config and licences for each right, as
   * applyForcedRights does.
   */
  public static String getRightForcedState( final IMProperties forcedRights, final String right )
  {
      IMProperties forcedRightsLocal ;
      if( forcedRights == null )
      {
          forcedRightsLocal = getRightsForcedState() ;
      }
      else
      {
          forcedRightsLocal = forcedRights ;
      }
      return forcedRightsLocal.getProperty( right,  NONFORCED ) ;
  }
  
  /**
   * Keeps a right when it is forced on, or not forced and present in rights; rights must be
   * non-null. The match is case-sensitive ("o" and "O" differ), duplicates collapse, and
   * characters outside RIGHT_ORDER are dropped. Example: "RA" with no config and licence 0x200
   * absent gives "A"; with the licence present it gives "AR".
   */
  public static String applyForcedRights( final String rights )
  {
      final IMProperties forcedStates = getRightsForcedState() ;
      StringBuffer result = new StringBuffer( RIGHT_ORDER.length ) ;
      for( int i = 0 ; i < RIGHT_ORDER.length ; i++ ) 
      {
          String right = getRightForcedState( forcedStates, RIGHT_ORDER[ i ] ) ;
          if( FORCEDON.equals( right ) || ( NONFORCED.equals( right ) && rights.indexOf( RIGHT_ORDER[ i ] ) != -1 ) )
          {
              result.append( RIGHT_ORDER[ i ] ) ;
          }
      }
      return result.toString() ;
  }


  /**
   * Joins the labels of the known characters with newlines and skips unknown ones; for example
   * "AO" gives "Admin\nOpen".
   */
  public String displayLongText(String flag) {
    if (null == flag || flag.length() == 0) return "";
    String res = "";
    for (int i = 0; i < flag.length(); i++) {
      String tmp = RIGHTS.getProperty(String.valueOf(flag.charAt(i)));
      if (tmp != null) res += "\n" + tmp;
    }
    // Removes the newline placed before the first label.
    if (!"".equals(res)) res = res.substring(1);
    return res;
  }

  public IMFilter getFilter(int fid) {
    // fid -20 gets a search filter; any other id gets a select filter.
    if (fid == -20) return new IMFilterSearch(fid);
    return new IMFilterSearchSelect(fid);
  }

  // Rights might have value @, which is shown as X
  public String displayText(String flag) {
    return (flag == null ? "" : Helper.replace(flag, "@", "X") ) ;
  }


  public String input(String name, String flag, boolean usedefalt, IMSession sess,Properties props) throws java.io.IOException
    {
        // The group variant of the tree is used when the page URL contains chgroup.jsp.
        boolean userGroupRights = sess.getDescribingURLString().indexOf( "chgroup.jsp" ) != -1 ;
        RightsTree tree = new RightsTree( this, userGroupRights ) ;
        // The Support right is offered only to sessions whose own rights contain "@" or "X".
        if( (sess.regRights.indexOf( SUPPORT_RIGHT ) == -1) && (sess.regRights.indexOf( "X" ) == -1))
        {
            tree.removeRight( SUPPORT_RIGHT, true ) ;
        }
        return tree.toHTML(name, flag) ;
  }
  /**
   * Appends every property value in the enumeration's order, not RIGHT_ORDER, and does not remove
   * repeats.
   */
  public String convertInput(Properties params)
  {
    StringBuffer flag = new StringBuffer();
    Enumeration propNames = params.propertyNames();
    while (propNames.hasMoreElements())
    {
      String prop = (String) propNames.nextElement() ;
      flag.append(params.getProperty( prop ) ) ;
    }
    return flag.toString() ;
  }
  /**
   * Starting at index 1 leaves out the group-rights flag "g", so the result is every other right
   * in canonical order.
   */
  public static String fullRight()
  {
    StringBuffer r = new StringBuffer() ;
    for( int i = 1 ; i < RIGHT_ORDER.length ; i++ ) r.append( RIGHT_ORDER[ i ] ) ;
    return r.toString() ;
  }
  public String [] enumValues() { return RIGHT_ORDER ; }
  /**
   * Factory used by main.
   */
  RightsTree createRightsTree( boolean group )
  {
      return new RightsTree( this, group ) ;
  }


  /**
   * Renders a non-group tree for sample flags "A@O"; the HTML is built but not printed.
   */
  public static void main( String[] args )
  {
      IMTypeur tmp = new IMTypeur() ;
      RightsTree tree = tmp.createRightsTree( false ) ;
      tree.toHTML(  "URGT", "A@O" ) ; //$NON-NLS-1$ //$NON-NLS-2$
  }
  
  
}
