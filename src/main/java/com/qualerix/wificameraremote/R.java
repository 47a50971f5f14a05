package com.qualerix.wificameraremote;

public final class R {

    private R() {
    }

    public static final class raw {
        public static int countdown_chime = 0x7f020000;
        public static int record_start = 0x7f020001;
        public static int shutter_warm = 0x7f020002;
        public static int success_warm = 0x7f020003;
        public static int ui_tick = 0x7f020004;

        private raw() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f010000;

        private mipmap() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f030000;

        private style() {
        }
    }
}
