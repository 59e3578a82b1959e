package ir.brivivio.app;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 2131034207;

    public static int splash_text_green = 2131034848;

    private color() {}
  }

  public static final class drawable {
    public static int app_logo = 2131165303;

    public static int bg_help_card = 2131165306;

    public static int bg_no_connection_circle = 2131165307;

    public static int bg_retry_button = 2131165308;

    public static int btn_update_background = 2131165317;

    public static int ic_launcher_foreground = 2131165335;

    public static int ic_launcher_foreground_adaptive = 2131165336;

    public static int ic_no_connection = 2131165344;

    public static int ic_refresh = 2131165345;

    public static int ic_wifi_connected = 2131165347;

    public static int splash_background = 2131165422;

    public static int splash_empty = 2131165423;

    public static int splash_logo = 2131165424;

    public static int splash_window_background = 2131165425;

    private drawable() {}
  }

  public static final class id {
    public static int appLogo = 2131230800;

    public static int connectionIcon = 2131230844;

    public static int currentVersionText = 2131230856;

    public static int helpText = 2131230931;

    public static int messageText = 2131230991;

    public static int newVersionText = 2131231035;

    public static int noConnectionView = 2131231036;

    public static int retryButton = 2131231086;

    public static int splashLogo = 2131231134;

    public static int splashText = 2131231135;

    public static int titleText = 2131231191;

    public static int topLoadingBar = 2131231195;

    public static int updateButton = 2131231210;

    public static int updateIcon = 2131231211;

    public static int versionInfoLayout = 2131231213;

    public static int webView = 2131231223;

    private id() {}
  }

  public static final class layout {
    public static int activity_force_update = 2131427356;

    public static int activity_main = 2131427357;

    public static int activity_no_connection = 2131427358;

    public static int activity_splash = 2131427359;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_foreground = 2131558401;

    public static int ic_launcher_round = 2131558402;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131689500;

    private string() {}
  }

  public static final class style {
    public static int Theme_Splash = 2131755640;

    private style() {}
  }
}
