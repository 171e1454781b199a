package com.gardevo.anpr;

public final class R {

    private R() {
    }

    public static final class color {

        public static int colorPrimary = 0x7f060033;
        public static int iconBackground = 0x7f06007d;
        public static int splashscreen_background = 0x7f0603c9;

        private color() {
        }
    }

    public static final class drawable {

        public static int assets_icon = 0x7f080079;
        public static int assets_iconv2 = 0x7f08007a;
        public static int assets_lenssquare = 0x7f08007b;
        public static int ic_launcher_background = 0x7f080106;
        public static int node_modules_exporouter_assets_arrow_down = 0x7f08019d;
        public static int node_modules_exporouter_assets_error = 0x7f08019e;
        public static int node_modules_exporouter_assets_file = 0x7f08019f;
        public static int node_modules_exporouter_assets_forward = 0x7f0801a0;
        public static int node_modules_exporouter_assets_pkg = 0x7f0801a1;
        public static int node_modules_exporouter_assets_sitemap = 0x7f0801a2;
        public static int node_modules_exporouter_assets_unmatched = 0x7f0801a3;
        public static int node_modules_reactnativeuilib_src_assets_internal_icons_check = 0x7f0801a4;
        public static int node_modules_reactnativeuilib_src_assets_internal_icons_checkmarksmall = 0x7f0801a5;
        public static int node_modules_reactnativeuilib_src_assets_internal_icons_checksmall = 0x7f0801a6;
        public static int node_modules_reactnativeuilib_src_assets_internal_icons_chevrondown = 0x7f0801a7;
        public static int node_modules_reactnativeuilib_src_assets_internal_icons_exclamationsmall = 0x7f0801a8;
        public static int node_modules_reactnativeuilib_src_assets_internal_icons_minusoutline = 0x7f0801a9;
        public static int node_modules_reactnativeuilib_src_assets_internal_icons_minusoutlinesmall = 0x7f0801aa;
        public static int node_modules_reactnativeuilib_src_assets_internal_icons_minussmall = 0x7f0801ab;
        public static int node_modules_reactnativeuilib_src_assets_internal_icons_plusoutline = 0x7f0801ac;
        public static int node_modules_reactnativeuilib_src_assets_internal_icons_plusoutlinesmall = 0x7f0801ad;
        public static int node_modules_reactnativeuilib_src_assets_internal_icons_plussmall = 0x7f0801ae;
        public static int node_modules_reactnativeuilib_src_assets_internal_icons_search = 0x7f0801af;
        public static int node_modules_reactnativeuilib_src_assets_internal_icons_x = 0x7f0801b0;
        public static int node_modules_reactnativeuilib_src_assets_internal_icons_xflat = 0x7f0801b1;
        public static int node_modules_reactnativeuilib_src_assets_internal_icons_xmedium = 0x7f0801b2;
        public static int node_modules_reactnativeuilib_src_assets_internal_icons_xsmall = 0x7f0801b3;
        public static int node_modules_reactnativeuilib_src_assets_internal_images_bottomgradient = 0x7f0801b4;
        public static int node_modules_reactnativeuilib_src_assets_internal_images_gradient = 0x7f0801b5;
        public static int node_modules_reactnativeuilib_src_assets_internal_images_gradientoverlay = 0x7f0801b6;
        public static int node_modules_reactnativeuilib_src_assets_internal_images_gradientoverlayhigh = 0x7f0801b7;
        public static int node_modules_reactnativeuilib_src_assets_internal_images_gradientoverlaylow = 0x7f0801b8;
        public static int node_modules_reactnativeuilib_src_assets_internal_images_gradientoverlaymedium = 0x7f0801b9;
        public static int node_modules_reactnativeuilib_src_assets_internal_images_hinttipmiddle = 0x7f0801ba;
        public static int node_modules_reactnativeuilib_src_assets_internal_images_hinttipside = 0x7f0801bb;
        public static int node_modules_reactnativeuilib_src_assets_internal_images_transparentswatch = 0x7f0801bc;
        public static int node_modules_reactnativeuilib_src_components_fader_gradientbottom = 0x7f0801bd;
        public static int node_modules_reactnativeuilib_src_components_fader_gradientleft = 0x7f0801be;
        public static int node_modules_reactnativeuilib_src_components_fader_gradientright = 0x7f0801bf;
        public static int node_modules_reactnativeuilib_src_components_fader_gradienttop = 0x7f0801c0;
        public static int node_modules_reactnativeuilib_src_components_stackaggregator_assets_arrowdown = 0x7f0801c1;
        public static int node_modules_reactnativeuilib_src_incubator_calendar_assets_arrowback = 0x7f0801c2;
        public static int node_modules_reactnativeuilib_src_incubator_calendar_assets_arrownext = 0x7f0801c3;
        public static int node_modules_reactnativeuilib_src_incubator_calendar_assets_up = 0x7f0801c4;
        public static int node_modules_reactnativeuilib_src_incubator_toast_assets_checkmarkflat = 0x7f0801c5;
        public static int node_modules_reactnativeuilib_src_incubator_toast_assets_exclamationfill = 0x7f0801c6;
        public static int node_modules_reactnativeuilib_src_incubator_toast_assets_info = 0x7f0801c7;
        public static int node_modules_reactnativeuilib_src_incubator_toast_assets_redcloud = 0x7f0801c8;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f0801c9;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f0801ca;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f0801cb;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f0801cc;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f0801cd;
        public static int rn_edit_text_material = 0x7f0801df;
        public static int splashscreen_logo = 0x7f0801ea;

        private drawable() {
        }
    }

    public static final class integer {

        public static int react_native_dev_server_port = 0x7f0b0049;

        private integer() {
        }
    }

    public static final class mipmap {

        public static int ic_launcher = 0x7f100000;
        public static int ic_launcher_background = 0x7f100001;
        public static int ic_launcher_foreground = 0x7f100002;
        public static int ic_launcher_round = 0x7f100003;

        private mipmap() {
        }
    }

    public static final class raw {

        public static int assets_sounds_alarmclock1 = 0x7f120000;
        public static int assets_sounds_alarmclock2 = 0x7f120001;
        public static int assets_sounds_alarmclock3 = 0x7f120002;
        public static int assets_sounds_alarmclock4 = 0x7f120003;
        public static int assets_sounds_beep = 0x7f120004;
        public static int assets_sounds_warningbuzzer1 = 0x7f120005;
        public static int assets_sounds_warningbuzzer2 = 0x7f120006;
        public static int assets_sounds_warningbuzzer3 = 0x7f120007;
        public static int assets_sounds_warningbuzzer4 = 0x7f120008;
        public static int keep = 0x7f12000a;
        public static int node_modules_expogooglefonts_materialsymbols_100thin_materialsymbols_100thin = 0x7f12000b;
        public static int node_modules_expogooglefonts_materialsymbols_200extralight_materialsymbols_200extralight = 0x7f12000c;
        public static int node_modules_expogooglefonts_materialsymbols_300light_materialsymbols_300light = 0x7f12000d;
        public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 0x7f12000e;
        public static int node_modules_expogooglefonts_materialsymbols_500medium_materialsymbols_500medium = 0x7f12000f;
        public static int node_modules_expogooglefonts_materialsymbols_600semibold_materialsymbols_600semibold = 0x7f120010;
        public static int node_modules_expogooglefonts_materialsymbols_700bold_materialsymbols_700bold = 0x7f120011;

        private raw() {
        }
    }

    public static final class string {

        public static int app_name = 0x7f13001d;
        public static int expo_runtime_version = 0x7f1300b5;
        public static int expo_splash_screen_resize_mode = 0x7f1300b6;
        public static int react_native_dev_server_ip = 0x7f130154;

        private string() {
        }
    }

    public static final class style {

        public static int AppTheme = 0x7f14000d;
        public static int Theme_App_SplashScreen = 0x7f140288;

        private style() {
        }
    }
}
