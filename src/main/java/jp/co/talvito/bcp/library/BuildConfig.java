package jp.co.talvito.bcp.library;

public final class BuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "jp.co.talvito.bcp.library";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String BUILD_TYPE = "debug";
}
