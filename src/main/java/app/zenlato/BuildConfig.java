package app.zenlato;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "app.zenlato";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 19;
    public static final String VERSION_NAME = "0.2.0-beta.13";
}
