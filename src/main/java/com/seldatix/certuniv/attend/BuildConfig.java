package com.seldatix.certuniv.attend;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.seldatix.certuniv.kyungdong";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "kyungdong";
  public static final int VERSION_CODE = 233;
  public static final String VERSION_NAME = "2.3.3";
  public static final Boolean USE_BEACON = false;
  public static final int UNIV_NO = 1;
}
