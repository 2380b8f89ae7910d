package org.belvotro.app;

public final class BuildConfig {
  public static final String DEFAULT_SERVER_URL = "https://voice-server.example";
  public static final String DEPLOYMENT_CHANNEL = "stable";
  public static final String APPLICATION_ID = "org.belvotro.app";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "stable";
  public static final int VERSION_CODE = 103;
  public static final String VERSION_NAME = "0.1.102";
}
