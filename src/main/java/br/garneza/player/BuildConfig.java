package br.garneza.player;

/**
 * Automatic build config
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "br.garneza.player";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "mobile";
  public static final int VERSION_CODE = 100019;
  public static final String VERSION_NAME = "1.12";
  public static final String SUPABASE_URL = "http://127.0.0.1:54321";
  public static final String SUPABASE_KEY = "YOUR_SUPABASE_KEY";
  public static final String UNITY_GAME_ID = "YOUR_UNITY_GAME_ID";
  public static final String UNITY_PLACEMENT = "BP_Rewarded_Android";
  public static final Boolean TV = false;
}
