package com.belvatec.remdesk;

/** Build configuration baked in at compile time. */
public final class BuildConfig {

  /** Version name of this build. */
  public static final String VERSION_NAME = "1.0.0";

  /** Integer version code for update ordering. */
  public static final int VERSION_CODE = 4;

  /** Git SHA of the checked-out source. */
  public static final String GIT_SHA = "5926ca5f13e690965fb5555d62853e31a87109f2";

  /** Gradle build type for the installed package. */
  public static final String BUILD_TYPE = "debug";

  /** Per-build application identifier. */
  public static final String APPLICATION_ID = "com.belvatec.remdesk.debug";

  /** Whether this is a debug build. */
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  /** Default server URL. */
  public static final String DEFAULT_SERVER = "https://mcp.remdesk.example";
}
