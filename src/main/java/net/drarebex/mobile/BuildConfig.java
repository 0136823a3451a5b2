package net.drarebex.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "net.drarebex.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "25.12.2.1771914222";

  public static final int VERSION_CODE = 1732382403;
}
