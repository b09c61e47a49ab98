package com.symetix.huntandfish2011;

public final class BuildConfig {
   public static final String APPLICATION_ID = "com.symetix.main.huntandfish2011";
   public static final String BUILD_TYPE = "release";
   public static final boolean DEBUG = false;
   public static final String FLAVOR = "armv7";
   public static final int VERSION_CODE = 362;
   public static final String VERSION_NAME = "4.5";
}
