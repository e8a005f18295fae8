package app.dranenex;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int ic_stat_void = 2130968603;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131230720;
    public static int ic_launcher_foreground = 2131230721;
    public static int ic_launcher_monochrome = 2131230722;
  }

  public static final class style {
    private style() {}
    public static int Theme_Void = 2131427333;
  }

  public static final class raw {
    private raw() {}
    public static int void_ringtone = 2131296257;
  }

  public static final class color {
    private color() {}
    public static int void_accent = 2130837521;
    public static int void_background = 2130837522;
    public static int void_icon_background = 2130837523;
  }

  public static final class xml {
    private xml() {}
    public static int network_security_config = 2131558401;
    public static int update_file_paths = 2131558402;
    public static int data_extraction_rules = 2131558400;
  }
}
