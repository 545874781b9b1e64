package org.bellerel.aasha;

public final class BuildConfig {

  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "org.bellerel.aasha";

  public static final String BUILD_TYPE = "debug";

  public static final String VERSION_NAME = "2.0.39-SPLASH-DURATION-EXTENDED-TO-3-SEC";

  public static final int VERSION_CODE = 139;

  public static final boolean SHOW_DEBUG_INFO = true;
}
