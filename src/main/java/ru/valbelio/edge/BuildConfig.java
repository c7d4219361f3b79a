package ru.valbelio.edge;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ru.valbelio.edge";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "standardSystemWebView";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "0.1.0";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String EDGE_LICENSE_SERVER_URL = "https://activation.example";
    public static final boolean LEGACY_TRUST_AUGMENTATION = false;
}
