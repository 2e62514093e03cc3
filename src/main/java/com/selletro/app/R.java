package com.selletro.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f050021;
    public static int ic_launcher_background = 0x7f050036;
    public static int red = 0x7f05004d;
    public static int white = 0x7f05005c;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f07005f;
    public static int ic_splash = 0x7f070060;
    public static int ic_splash_logo = 0x7f070061;
    public static int progress_red = 0x7f070070;
  }

  public static final class id {
    private id() {}

    public static int dashboard_web = 0x7f08004b;
    public static int load_progress = 0x7f080065;
    public static int offline_message = 0x7f080070;
    public static int offline_panel = 0x7f080071;
    public static int retry_button = 0x7f080078;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_round = 0x7f0c0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d001c;
    public static int download_blocked = 0x7f0d0024;
    public static int download_complete = 0x7f0d0025;
    public static int download_description = 0x7f0d0026;
    public static int download_failed = 0x7f0d0027;
    public static int download_started = 0x7f0d0028;
    public static int link_blocked = 0x7f0d0029;
    public static int link_unavailable = 0x7f0d002a;
    public static int offline_message = 0x7f0d002b;
    public static int retry = 0x7f0d002c;
    public static int ssl_message = 0x7f0d002e;
  }

  public static final class style {
    private style() {}

    public static int Theme_SelleTro = 0x7f0e0111;
    public static int Theme_SelleTro_Splash = 0x7f0e0112;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f100000;
  }
}
