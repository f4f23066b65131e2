package com.example.xget;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher_background = 0x7f0800c5;

    public static int ic_nav_download = 0x7f0800c6;

    public static int ic_nav_home = 0x7f0800c7;

    public static int ic_nav_profile = 0x7f0800c8;

    public static int xget_foreground = 0x7f0800d9;

    private drawable() {}
  }

  public static final class mipmap {
    public static int xget = 0x7f0e0000;

    public static int xget_background = 0x7f0e0001;

    public static int xget_round = 0x7f0e0002;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f11001c;

    private string() {}
  }

  public static final class style {
    public static int Theme_Xget = 0x7f120133;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f140000;

    public static int data_extraction_rules = 0x7f140001;

    public static int file_paths = 0x7f140002;

    private xml() {}
  }
}
