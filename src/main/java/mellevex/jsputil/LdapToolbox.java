package mellevex.jsputil;

import mellevex.imsession.IMEnv;

/**
 * LDAP mode: the users and their passwords are kept in an LDAP directory, so the pages that
 * edit them are left out.
 */
public class LdapToolbox {

  /**
   * True when the environment key LDAP (normally set by $CONF/ldap.cfg, whose keys are read into
   * the environment) is "true", "yes", "on" or "1".
   */
  public static boolean isLdap = isOn(IMEnv.getEnv("LDAP"));

  /**
   * Case and surrounding blanks are ignored. isLdap is evaluated once at class load, so later
   * environment changes go unseen.
   */
  private static boolean isOn(String value){
    if(value == null) return false;
    value = value.trim().toLowerCase();
    return value.equals("true") || value.equals("yes") || value.equals("on") || value.equals("1");
  }
}
