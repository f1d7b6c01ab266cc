package br.garneza.player;

/* Automatic resource generation */
public final class R {
  private R() {}
  public static final class color {
    private color() {}

    /**
     * Resource type: color
&lt;p&gt;PublicID: icon_background
     */
    public static int icon_background = 0x7f04001a;
  }
  public static final class drawable {
    private drawable() {}

    /**
     * Resource type: drawable
&lt;p&gt;PublicID: app_logo
     */
    public static int app_logo = 0x7f06001e;
    /**
     * Resource type: drawable
&lt;p&gt;PublicID: avatar1
     */
    public static int avatar1 = 0x7f060001;
    /**
     * Resource type: drawable
&lt;p&gt;PublicID: avatar10
     */
    public static int avatar10 = 0x7f060002;
    /**
     * Resource type: drawable
&lt;p&gt;PublicID: avatar11
     */
    public static int avatar11 = 0x7f060003;
    /**
     * Resource type: drawable
&lt;p&gt;PublicID: avatar12
     */
    public static int avatar12 = 0x7f060004;
    /**
     * Resource type: drawable
&lt;p&gt;PublicID: avatar13
     */
    public static int avatar13 = 0x7f060005;
    /**
     * Resource type: drawable
&lt;p&gt;PublicID: avatar14
     */
    public static int avatar14 = 0x7f060006;
    /**
     * Resource type: drawable
&lt;p&gt;PublicID: avatar15
     */
    public static int avatar15 = 0x7f060007;
    /**
     * Resource type: drawable
&lt;p&gt;PublicID: avatar16
     */
    public static int avatar16 = 0x7f060008;
    /**
     * Resource type: drawable
&lt;p&gt;PublicID: avatar17
     */
    public static int avatar17 = 0x7f060009;
    /**
     * Resource type: drawable
&lt;p&gt;PublicID: avatar18
     */
    public static int avatar18 = 0x7f06000a;
    /**
     * Resource type: drawable
&lt;p&gt;PublicID: avatar19
     */
    public static int avatar19 = 0x7f06000b;
    /**
     * Resource type: drawable
&lt;p&gt;PublicID: avatar2
     */
    public static int avatar2 = 0x7f06000c;
    /**
     * Resource type: drawable
&lt;p&gt;PublicID: avatar20
     */
    public static int avatar20 = 0x7f06000d;
    /**
     * Resource type: drawable
&lt;p&gt;PublicID: avatar21
     */
    public static int avatar21 = 0x7f06000e;
    /**
     * Resource type: drawable
&lt;p&gt;PublicID: avatar22
     */
    public static int avatar22 = 0x7f06000f;
    /**
     * Resource type: drawable
&lt;p&gt;PublicID: avatar23
     */
    public static int avatar23 = 0x7f060010;
    /**
     * Resource type: drawable
&lt;p&gt;PublicID: avatar24
     */
    public static int avatar24 = 0x7f060011;
    /**
     * Resource type: drawable
&lt;p&gt;PublicID: avatar25
     */
    public static int avatar25 = 0x7f060012;
    /**
     * Resource type: drawable
&lt;p&gt;PublicID: avatar26
     */
    public static int avatar26 = 0x7f060013;
    /**
     * Resource type: drawable
&lt;p&gt;PublicID: avatar3
     */
    public static int avatar3 = 0x7f060014;
    /**
     * Resource type: drawable
&lt;p&gt;PublicID: avatar4
     */
    public static int avatar4 = 0x7f060015;
    /**
     * Resource type: drawable
&lt;p&gt;PublicID: avatar5
     */
    public static int avatar5 = 0x7f060016;
    /**
     * Resource type: drawable
&lt;p&gt;PublicID: avatar6
     */
    public static int avatar6 = 0x7f060017;
    /**
     * Resource type: drawable
&lt;p&gt;PublicID: avatar7
     */
    public static int avatar7 = 0x7f060018;
    /**
     * Resource type: drawable
&lt;p&gt;PublicID: avatar8
     */
    public static int avatar8 = 0x7f060019;
    /**
     * Resource type: drawable
&lt;p&gt;PublicID: avatar9
     */
    public static int avatar9 = 0x7f06001a;
    /**
     * Resource type: drawable
&lt;p&gt;PublicID: brand
     */
    public static int brand = 0x7f06001b;
    /**
     * Resource type: drawable
&lt;p&gt;PublicID: brand_launcher
     */
    public static int brand_launcher = 0x7f06001c;
    /**
     * Resource type: drawable
&lt;p&gt;PublicID: city
     */
    public static int city = 0x7f06001d;
    /**
     * Resource type: drawable
&lt;p&gt;PublicID: culture
     */
    public static int culture = 0x7f060031;
    /**
     * Resource type: drawable
&lt;p&gt;PublicID: forest
     */
    public static int forest = 0x7f060083;
    /**
     * Resource type: drawable
&lt;p&gt;PublicID: kids
     */
    public static int kids = 0x7f06008c;
    /**
     * Resource type: drawable
&lt;p&gt;PublicID: news
     */
    public static int news = 0x7f06008d;
    /**
     * Resource type: drawable
&lt;p&gt;PublicID: ocean
     */
    public static int ocean = 0x7f06009b;
    /**
     * Resource type: drawable
&lt;p&gt;PublicID: rio
     */
    public static int rio = 0x7f06009c;
    /**
     * Resource type: drawable
&lt;p&gt;PublicID: sertao
     */
    public static int sertao = 0x7f06009d;
    /**
     * Resource type: drawable
&lt;p&gt;PublicID: sport
     */
    public static int sport = 0x7f06009e;
    /**
     * Resource type: drawable
&lt;p&gt;PublicID: tv_banner
     */
    public static int tv_banner = 0x7f06009f;
  }
  public static final class layout {
    private layout() {}

    /**
     * Resource type: layout
&lt;p&gt;PublicID: player_texture
     */
    public static int player_texture = 0x7f0a0015;
  }
  public static final class mipmap {
    private mipmap() {}

    /**
     * Resource type: mipmap
&lt;p&gt;PublicID: ic_launcher
     */
    public static int ic_launcher = 0x7f0b0000;
  }
  public static final class style {
    private style() {}

    /**
     * Resource type: style
&lt;p&gt;PublicID: AppTheme
     */
    public static int AppTheme = 0x7f0f0000;
  }
  public static final class xml {
    private xml() {}

    /**
     * Resource type: xml
&lt;p&gt;PublicID: update_files
     */
    public static int update_files = 0x7f110002;
  }
}
