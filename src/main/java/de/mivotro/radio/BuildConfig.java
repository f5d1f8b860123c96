package de.mivotro.radio;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "de.mivotro.radio";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.0.4";
    public static final int VERSION_CODE = 8;
}
