package com.drasalor.rn;

/**
 * Drasalor R class.
 */
public final class R {
    private R() {
    }

    public static final class color {

        private color() {

        }

        public static int launch_bg = 2131099763;
        public static int launch_bg_dark = 2131099764;
        public static int launch_bg_light = 2131099765;
    }


    public static final class drawable {

        private drawable() {
        }

        public static int launch_mark = 2131230984;
        public static int launch_mark_circle = 2131230985;
        public static int launch_screen_icon = 2131230986;
        public static int rn_edit_text_material = 2131231140;
    }


    public static final class integer {

        private integer() {

        }

        public static int react_native_dev_server_port = 2131427401;
    }


    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;

    }

    public static final class string {

        private string() {
        }

        public static int app_name = 2131820573;
        public static int react_native_dev_server_ip = 2131820863;

    }

    public static final class style {

        private style() {
        }

        public static int AppTheme = 2131886093;
        public static int Theme_Drasalor_Starting = 2131886762;

    }

    public static final class xml {
        private xml() {}
        public static int media_clipboard_paths = 2132017158;
    }
}
