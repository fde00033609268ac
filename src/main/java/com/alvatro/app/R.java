package com.alvatro.app;

public final class R {
    private R() {}

    public static final class color {
        public static int background = 0x7f020002;
        public static int icon_background = 0x7f020005;
        public static int text = 0x7f020008;
        public static int text_muted = 0x7f020009;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f040006;
        public static int launch_background = 0x7f040007;
        public static int splash = 0x7f040015;
        private drawable() {}
    }

    public static final class id {
        public static int offline = 0x7f050037;
        public static int offline_text = 0x7f050038;
        public static int offline_title = 0x7f050039;
        public static int retry = 0x7f05003b;
        public static int root = 0x7f05003e;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f070000;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        public static int launch_url = 0x7f090009;
        public static int no_app = 0x7f09000a;
        public static int offline_text = 0x7f09000b;
        public static int offline_title = 0x7f09000c;
        public static int retry = 0x7f09000d;
        public static int webview_missing = 0x7f09000f;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;
        private style() {}
    }
}
