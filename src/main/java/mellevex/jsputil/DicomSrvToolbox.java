package mellevex.jsputil;

import mellevex.imsession.IMEnv;

/**
 * Services of the local DICOM server installation.
 */
public class DicomSrvToolbox {

  /**
   * The suffix of product-type specific pages and stylesheets: PRODUCT_TYPE_PREFIX of setenv.prp,
   * "" when unset.
   */
  public static String getProductTypePrefix() {
    String pref = IMEnv.getEnv("PRODUCT_TYPE_PREFIX");
    return pref == null ? "" : pref;
  }
}
