package br.com.wellavio.visualmvp;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");

    public static final String APPLICATION_ID = "br.com.wellavio.visualmvp";

    public static final String BUILD_TYPE = "debug";

    public static final int VERSION_CODE = 13;

    public static final String VERSION_NAME = "0.6.5";

  public static final String WELLAVIO_API_BASE_URL =
            "https://api.backend.example";

}
