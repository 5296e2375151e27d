package ru.bravodex.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 0x7f060035;
    public static int colorPrimaryDark = 0x7f060036;
    public static int iconBackground = 0x7f06007e;
    public static int notification_icon_color = 0x7f06030f;
    public static int splashscreen_background = 0x7f06031f;
  }

  public static final class drawable {
    private drawable() {}

    public static int app_assets_node_modules_exporouter_assets_arrow_down = 0x7f080077;
    public static int app_assets_node_modules_exporouter_assets_error = 0x7f080078;
    public static int app_assets_node_modules_exporouter_assets_file = 0x7f080079;
    public static int app_assets_node_modules_exporouter_assets_forward = 0x7f08007a;
    public static int app_assets_node_modules_exporouter_assets_pkg = 0x7f08007b;
    public static int app_assets_node_modules_exporouter_assets_sitemap = 0x7f08007c;
    public static int app_assets_node_modules_exporouter_assets_unmatched = 0x7f08007d;
    public static int app_assets_node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f08007e;
    public static int app_assets_node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f08007f;
    public static int app_assets_node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f080080;
    public static int app_assets_node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f080081;
    public static int app_assets_node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f080082;
    public static int ic_launcher_background = 0x7f080107;
    public static int ic_quick_book = 0x7f08010f;
    public static int ic_quick_chat = 0x7f080110;
    public static int ic_quick_chat_shortcut = 0x7f080111;
    public static int ic_quick_journal_shortcut = 0x7f080112;
    public static int ic_quick_mic = 0x7f080113;
    public static int ic_quick_mic_shortcut = 0x7f080114;
    public static int ic_quick_plus = 0x7f080115;
    public static int ic_quick_task_shortcut = 0x7f080116;
    public static int notification_icon = 0x7f0801d5;
    public static int quick_record_widget_bg = 0x7f0801de;
    public static int quick_record_widget_button = 0x7f0801df;
    public static int rn_edit_text_material = 0x7f0801e2;
    public static int splashscreen_logo = 0x7f0801e4;
  }

  public static final class id {
    private id() {}

    public static int quick_record_root = 0x7f0a0213;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0b0046;
  }

  public static final class layout {
    private layout() {}

    public static int quick_record_widget = 0x7f0d00a6;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f100000;
    public static int ic_launcher_background = 0x7f100001;
    public static int ic_launcher_foreground = 0x7f100002;
    public static int ic_launcher_monochrome = 0x7f100003;
    public static int ic_launcher_round = 0x7f100004;
  }

  public static final class raw {
    private raw() {}

    public static int app_assets_assets_sounds_creek = 0x7f120000;
    public static int app_assets_assets_sounds_fire = 0x7f120001;
    public static int app_assets_assets_sounds_forest = 0x7f120002;
    public static int app_assets_assets_sounds_noise = 0x7f120003;
    public static int app_assets_assets_sounds_notify_bright = 0x7f120004;
    public static int app_assets_assets_sounds_notify_signal_short = 0x7f120005;
    public static int app_assets_assets_sounds_notify_soft = 0x7f120006;
    public static int app_assets_assets_sounds_ocean = 0x7f120007;
    public static int app_assets_assets_sounds_rain = 0x7f120008;
    public static int app_assets_assets_sounds_thunder = 0x7f120009;
    public static int app_assets_assets_sounds_wind = 0x7f12000a;
    public static int bright = 0x7f12000b;
    public static int isrg_root_x1 = 0x7f12000d;
    public static int isrg_root_x2 = 0x7f12000e;
    public static int isrg_root_ye = 0x7f12000f;
    public static int keep = 0x7f120010;
    public static int signal_short = 0x7f120011;
    public static int soft = 0x7f120012;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f130025;
    public static int expo_runtime_version = 0x7f1300b5;
    public static int expo_splash_screen_resize_mode = 0x7f1300b6;
    public static int expo_splash_screen_status_bar_translucent = 0x7f1300b7;
    public static int expo_system_ui_user_interface_style = 0x7f1300b8;
    public static int quick_ask_label = 0x7f1301ea;
    public static int quick_journal_label = 0x7f1301eb;
    public static int quick_record_label = 0x7f1301ec;
    public static int quick_record_short = 0x7f1301ed;
    public static int quick_record_tile = 0x7f1301ee;
    public static int quick_record_widget_desc = 0x7f1301ef;
    public static int quick_share_label = 0x7f1301f0;
    public static int quick_task_label = 0x7f1301f1;
    public static int react_native_dev_server_ip = 0x7f1301f3;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f14000d;
    public static int Theme_App_SplashScreen = 0x7f140242;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f160015;
    public static int quick_record_samsung_sub = 0x7f160016;
    public static int quick_record_widget_info = 0x7f160017;
    public static int quick_shortcuts = 0x7f160018;
  }
}
