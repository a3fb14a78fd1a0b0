package ink.zhaoshimuna.music;

/** Generated resource identifiers. */
public final class R {
  /** Prevent instantiation. */
  private R() {}

  public static final class color {
    /** Prevent instantiation. */
    private color() {}

    public static int ic_launcher_background = 0x7f020004;
  }
  public static final class drawable {
    /** Prevent instantiation. */
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f040006;
  }
  public static final class mipmap {
    /** Prevent instantiation. */
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
  }
  public static final class string {
    /** Prevent instantiation. */
    private string() {}

    public static int app_name = 0x7f090001;
  }
  public static final class style {
    /** Prevent instantiation. */
    private style() {}

    public static int Theme_ZsmnMusic = 0x7f0a000f;
  }
}
