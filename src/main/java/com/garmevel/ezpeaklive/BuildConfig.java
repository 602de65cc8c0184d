package com.garmevel.ezpeaklive;

import java.util.Date;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.garmevel.ezpeaklive";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;

  public static final String VERSION_NAME = "2.3.5";

  public static final int VERSION_CODE = 13222;

  public static final String svnRevision = "13222";

  public static final Date buildTime = new Date(1757431455312L);
}
