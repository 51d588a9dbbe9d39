package com.zenvato.app;

public final class R {
  private R() {}

  public static final class string {
    public static int app_name = 2131361793;
    private string() {}
  }

  public static final class color {
    public static int brand = 2130903042;
    public static int ink = 2130903045;
    private color() {}
  }

  public static final class style {
    public static int Theme_ZenvaTo = 2131427338;
    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131558400;
    private xml() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131296256;
    private mipmap() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 2131034127;
    public static int ic_shield = 2131034131;
    public static int ic_bolt = 2131034114;
    public static int ic_globe = 2131034126;
    public static int ic_chevron = 2131034122;
    public static int ic_crown = 2131034125;
    public static int ic_power = 2131034129;
    public static int ic_lock = 2131034128;
    public static int ic_check = 2131034121;
    public static int ic_clock = 2131034123;
    public static int ic_user = 2131034133;
    public static int ic_bell = 2131034113;
    public static int ic_back = 2131034112;
    public static int ic_close = 2131034124;
    public static int ic_shield_check = 2131034132;
    public static int ic_search = 2131034130;
    private drawable() {}
  }
}
