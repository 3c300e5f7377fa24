package com.caldavia.app;

/** Resource IDs. */
public final class R {
  private R() {}

  /** String resource IDs. */
  public static final class string {
    public static int brand_name = 2131558428;
    public static int cast_connected = 2131558440;
    public static int cast_setup = 2131558470;
    private string() {}
  }

  /** Style resource IDs. */
  public static final class style {
    public static int AppTheme = 2131623941;
    private style() {}
  }

  /** Drawable resource IDs. */
  public static final class drawable {
    public static int ic_launcher = 2131230927;
    private drawable() {}
  }

  /** XML resource IDs. */
  public static final class xml {
    public static int data_extraction_rules = 2131755008;
    private xml() {}
  }
}
