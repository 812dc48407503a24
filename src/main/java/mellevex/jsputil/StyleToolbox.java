package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.IMProperties;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

public class StyleToolbox {

  private static final String SKINNAME = "SkinName";

  /**
   * Directory and URL both carry the product type prefix. getMainDir and getMainURL must stay
   * parallel, or links point at files other than those checked.
   */
  private static String getMainDir() {
    return IMEnv.getEnv("MAIN_HOME") + "/Stylesheets"
            + DicomSrvToolbox.getProductTypePrefix() + "/";
  }

  private static String getMainURL() {
    return "/main/Stylesheets"
            + DicomSrvToolbox.getProductTypePrefix() + "/";
  }

  private static String getDataDir() {
    return IMEnv.getEnv("MAIN_DATA") + "/Stylesheets/";
  }

  private static String getDataURL() {
    return "/main/data/Stylesheets/";
  }


  /**
   * Get the name of the skin for this user.
   *
   * @return The name of the skin or null.
   */
  public static final String getSkinName( IMSession imsess ) {
    // Read from the shared GUI_CONF file; imsess is not used.
    return IMEnv.getConfigProperty( IMEnv.GUI_CONF, SKINNAME, null );
  }

  /**
   * Set the name of the skin for this user.
   *
   * @param skinName The name of the new skin or null.
   */
  public static final void setSkinName( IMSession imsess, String skinName ) {
    // Null or empty removes the setting instead of storing it.
    if ( skinName == null || skinName.length() == 0 ) {
      IMProperties.removeValueFromFile( IMEnv.GUI_CONF, SKINNAME );
    } else {
      IMProperties.setValueInFile( IMEnv.GUI_CONF, SKINNAME, skinName );
    }
  }

  /**
   * Get the HTML needed to include to insert this style.
   *
   * @param styleName The name of the style to include.
   * @return The HTML required to include this style.
   */
  public static final String getStylePart( IMSession imsess, String styleName ) {
    String skinName = getSkinName( imsess );
    StringBuffer part = new StringBuffer(
                            "<LINK REL=StyleSheet HREF=\""+getMainURL()+"Default/"+
                            styleName+".css\" TYPE=\"text/css\">");
    if ( skinName != null ) {
      // the skin's stylesheets come after the default one, so a skin only
      // needs to define the parts it changes.
      File f = new File( getMainDir()+skinName+"/"+styleName+".css" );
      if ( f.exists() ) {
         part.append( "\n<LINK REL=StyleSheet HREF=\""+
                          getMainURL()+skinName+"/"+styleName+".css"+
                          "\" TYPE=\"text/css\">");
       } else {
         part.append( "\n<!--File "+f.getAbsolutePath()+
                          " does not exist, skipping.-->" );
       }
      // The data directory's stylesheet is linked after the main one, so it wins where both define
      // a rule. A missing file leaves an HTML comment with its path.
      f = new File( getDataDir()+skinName+"/"+styleName+".css" );
      if ( f.exists() ) {
          part.append( "\n<LINK REL=StyleSheet HREF=\""+
                           getDataURL()+skinName+"/"+styleName+".css"+
                           "\" TYPE=\"text/css\">");
       } else {
          part.append( "\n<!--File "+f.getAbsolutePath()+
                           " does not exist, skipping.-->" );
       }
    }
    return part.toString();
  }

  /**
   * Ask for the names of all known skins.
   *
   * @return The names of all known skins, sorted ignoring case.
   */
  public static final String [] getAllSkins() {
    // Comparing without case also merges names that differ only in case into one entry.
    SortedSet skins = new TreeSet( new Comparator<String>() {
      public int compare( String a, String b ) {
        return a.compareToIgnoreCase( b );
      }
    } );
    FilenameFilter ff = new FilenameFilter() {
      public boolean accept( File f, String name ) {
        return !name.startsWith(".");
      }
    };
    File skinsDir = new File( getMainDir() );
    // The main directory must exist; only the data directory is checked before listing.
    skins.addAll( Arrays.asList( skinsDir.list(ff) ) );
    // "Default" is the base style, not a skin.
    skins.remove("Default" );
    skinsDir = new File( getDataDir() );
    if ( skinsDir.isDirectory() ) {
      skins.addAll( Arrays.asList( skinsDir.list(ff) ) );
    }
    skins.remove("CVS");
    return (String[]) skins.toArray(new String[0]);
  }
}
