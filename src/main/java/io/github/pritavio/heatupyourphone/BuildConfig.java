package io.github.pritavio.heatupyourphone;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "io.github.pritavio.heatupyourphone";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "meizu";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.4";
}
