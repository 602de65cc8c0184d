package androidx.viewpager;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static final int alpha = 0x7f03002b;

    public static final int font = 0x7f0300db;

    public static final int fontProviderAuthority = 0x7f0300dd;

    public static final int fontProviderCerts = 0x7f0300de;

    public static final int fontProviderFetchStrategy = 0x7f0300e0;

    public static final int fontProviderFetchTimeout = 0x7f0300e1;

    public static final int fontProviderPackage = 0x7f0300e2;

    public static final int fontProviderQuery = 0x7f0300e3;

    public static final int fontStyle = 0x7f0300e5;

    public static final int fontVariationSettings = 0x7f0300e6;

    public static final int fontWeight = 0x7f0300e7;

    public static final int ttcIndex = 0x7f030244;
  }

  public static final class color {
    private color() {}

    public static final int notification_action_color_filter = 0x7f050050;

    public static final int notification_icon_bg_color = 0x7f050051;

    public static final int ripple_material_light = 0x7f05005d;

    public static final int secondary_text_default_material_light = 0x7f05005f;
  }

  public static final class dimen {
    private dimen() {}

    public static final int compat_button_inset_horizontal_material = 0x7f060053;

    public static final int compat_button_inset_vertical_material = 0x7f060054;

    public static final int compat_button_padding_horizontal_material = 0x7f060055;

    public static final int compat_button_padding_vertical_material = 0x7f060056;

    public static final int compat_control_corner_material = 0x7f060057;

    public static final int compat_notification_large_icon_max_height = 0x7f060058;

    public static final int compat_notification_large_icon_max_width = 0x7f060059;

    public static final int notification_action_icon_size = 0x7f060063;

    public static final int notification_action_text_size = 0x7f060064;

    public static final int notification_big_circle_margin = 0x7f060065;

    public static final int notification_content_margin_start = 0x7f060066;

    public static final int notification_large_icon_height = 0x7f060067;

    public static final int notification_large_icon_width = 0x7f060068;

    public static final int notification_main_column_padding_top = 0x7f060069;

    public static final int notification_media_narrow_margin = 0x7f06006a;

    public static final int notification_right_icon_size = 0x7f06006b;

    public static final int notification_right_side_padding_top = 0x7f06006c;

    public static final int notification_small_icon_background_padding = 0x7f06006d;

    public static final int notification_small_icon_size_as_large = 0x7f06006e;

    public static final int notification_subtext_size = 0x7f06006f;

    public static final int notification_top_pad = 0x7f060070;

    public static final int notification_top_pad_large_text = 0x7f060071;
  }

  public static final class drawable {
    private drawable() {}

    public static final int notification_action_background = 0x7f070080;

    public static final int notification_bg = 0x7f070081;

    public static final int notification_bg_low = 0x7f070082;

    public static final int notification_bg_low_normal = 0x7f070083;

    public static final int notification_bg_low_pressed = 0x7f070084;

    public static final int notification_bg_normal = 0x7f070085;

    public static final int notification_bg_normal_pressed = 0x7f070086;

    public static final int notification_icon_background = 0x7f070087;

    public static final int notification_template_icon_bg = 0x7f070089;

    public static final int notification_template_icon_low_bg = 0x7f07008a;

    public static final int notification_tile_bg = 0x7f07008b;

    public static final int notify_panel_notification_icon_bg = 0x7f07008c;
  }

  public static final class id {
    private id() {}

    public static final int action_container = 0x7f080038;

    public static final int action_divider = 0x7f08003a;

    public static final int action_image = 0x7f08003b;

    public static final int action_text = 0x7f080041;

    public static final int actions = 0x7f080042;

    public static final int async = 0x7f08005a;

    public static final int blocking = 0x7f080066;

    public static final int chronometer = 0x7f0800a0;

    public static final int forever = 0x7f0800d2;

    public static final int icon = 0x7f0801c1;

    public static final int icon_group = 0x7f0801c2;

    public static final int info = 0x7f0801cb;

    public static final int italic = 0x7f0801cd;

    public static final int line1 = 0x7f0801d5;

    public static final int line3 = 0x7f0801d6;

    public static final int normal = 0x7f0801f3;

    public static final int notification_background = 0x7f0801f5;

    public static final int notification_main_column = 0x7f0801f6;

    public static final int notification_main_column_container = 0x7f0801f7;

    public static final int right_icon = 0x7f08020d;

    public static final int right_side = 0x7f08020e;

    public static final int tag_transition_group = 0x7f08024a;

    public static final int tag_unhandled_key_event_manager = 0x7f08024b;

    public static final int tag_unhandled_key_listeners = 0x7f08024c;

    public static final int text = 0x7f08024f;

    public static final int text2 = 0x7f080250;

    public static final int time = 0x7f080253;

    public static final int title = 0x7f080254;
  }

  public static final class integer {
    private integer() {}

    public static final int status_bar_notification_info_maxnum = 0x7f090005;
  }

  public static final class layout {
    private layout() {}

    public static final int notification_action = 0x7f0b003c;

    public static final int notification_action_tombstone = 0x7f0b003d;

    public static final int notification_template_custom_big = 0x7f0b0044;

    public static final int notification_template_icon_group = 0x7f0b0045;

    public static final int notification_template_part_chronometer = 0x7f0b0049;

    public static final int notification_template_part_time = 0x7f0b004a;
  }

  public static final class string {
    private string() {}

    public static final int status_bar_notification_info_overflow = 0x7f0e01b4;
  }

  public static final class style {
    private style() {}

    public static final int TextAppearance_Compat_Notification = 0x7f0f00ed;

    public static final int TextAppearance_Compat_Notification_Info = 0x7f0f00ee;

    public static final int TextAppearance_Compat_Notification_Line2 = 0x7f0f00f0;

    public static final int TextAppearance_Compat_Notification_Time = 0x7f0f00f3;

    public static final int TextAppearance_Compat_Notification_Title = 0x7f0f00f5;

    public static final int Widget_Compat_NotificationActionContainer = 0x7f0f0164;

    public static final int Widget_Compat_NotificationActionText = 0x7f0f0165;
  }

  public static final class styleable {
    private styleable() {}

    public static final int[] ColorStateListItem = { 16843173, 16843551, 16844359, 0x7f03002b, 0x7f03010e };

    public static final int ColorStateListItem_alpha = 3;

    public static final int ColorStateListItem_android_alpha = 1;

    public static final int ColorStateListItem_android_color = 0;

    public static final int ColorStateListItem_android_lStar = 2;

    public static final int ColorStateListItem_lStar = 4;

    public static final int[] FontFamily = { 0x7f0300dd, 0x7f0300de, 0x7f0300df, 0x7f0300e0, 0x7f0300e1, 0x7f0300e2, 0x7f0300e3, 0x7f0300e4 };

    public static final int FontFamily_fontProviderAuthority = 0;

    public static final int FontFamily_fontProviderCerts = 1;

    public static final int FontFamily_fontProviderFallbackQuery = 2;

    public static final int FontFamily_fontProviderFetchStrategy = 3;

    public static final int FontFamily_fontProviderFetchTimeout = 4;

    public static final int FontFamily_fontProviderPackage = 5;

    public static final int FontFamily_fontProviderQuery = 6;

    public static final int FontFamily_fontProviderSystemFontFamily = 7;

    public static final int[] FontFamilyFont = { 16844082, 16844083, 16844095, 16844143, 16844144, 0x7f0300db, 0x7f0300e5, 0x7f0300e6, 0x7f0300e7, 0x7f030244 };

    public static final int FontFamilyFont_android_font = 0;

    public static final int FontFamilyFont_android_fontStyle = 2;

    public static final int FontFamilyFont_android_fontVariationSettings = 4;

    public static final int FontFamilyFont_android_fontWeight = 1;

    public static final int FontFamilyFont_android_ttcIndex = 3;

    public static final int FontFamilyFont_font = 5;

    public static final int FontFamilyFont_fontStyle = 6;

    public static final int FontFamilyFont_fontVariationSettings = 7;

    public static final int FontFamilyFont_fontWeight = 8;

    public static final int FontFamilyFont_ttcIndex = 9;

    public static final int[] GradientColor = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };

    public static final int GradientColor_android_centerColor = 7;

    public static final int GradientColor_android_centerX = 3;

    public static final int GradientColor_android_centerY = 4;

    public static final int GradientColor_android_endColor = 1;

    public static final int GradientColor_android_endX = 10;

    public static final int GradientColor_android_endY = 11;

    public static final int GradientColor_android_gradientRadius = 5;

    public static final int GradientColor_android_startColor = 0;

    public static final int GradientColor_android_startX = 8;

    public static final int GradientColor_android_startY = 9;

    public static final int GradientColor_android_tileMode = 6;

    public static final int GradientColor_android_type = 2;

    public static final int[] GradientColorItem = { 16843173, 16844052 };

    public static final int GradientColorItem_android_color = 0;

    public static final int GradientColorItem_android_offset = 1;
  }
}
