/*
 * Holds fixed version numbers and builds their strings once at class load; main prints the release
 * version and build, then may flip SpatialReference.axisFlag.
 */
package com.esri.wms;

import com.esri.wms.client.SpatialReference;

public class Version {
  public static final int MAJOR_VERSION = 9;
  public static final int MINOR_VERSION = 3;
  public static final int REVISION = 0;
  public static final int BUILD_NUMBER = 1770;
  public static final String VERSION;
  public static final String BUILD;
  public static final String RELEASE_VERSION;
  public static int flag;
private static final String[] labels = new String[]{

"", 

"", 
};

  static {
    // Joins digits without separators, so 9, 3 and 0 give "930".
    VERSION = MAJOR_VERSION+""+MINOR_VERSION+""+REVISION;    
    BUILD = ""+BUILD_NUMBER;
    RELEASE_VERSION = VERSION;
  }

  public static void main(String[] args) {
    System.out.println("" + labels[1] + RELEASE_VERSION);
    System.out.println("" + labels[0] + BUILD);
    // flag starts at 0, so the toggle runs only if it was set beforehand.
    if (flag != 0)
      SpatialReference.axisFlag = !SpatialReference.axisFlag;
  }
}
