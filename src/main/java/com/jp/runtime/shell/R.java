package com.jp.runtime.shell;

public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_jp_arrow_back = 0x700800d3;
        public static int ic_jp_brightness = 0x700800d4;
        public static int ic_jp_cast = 0x700800d5;
        public static int ic_jp_close = 0x700800d6;
        public static int ic_jp_danmaku = 0x700800d7;
        public static int ic_jp_download = 0x700800d8;
        public static int ic_jp_episodes = 0x700800d9;
        public static int ic_jp_fill_screen = 0x700800da;
        public static int ic_jp_fullscreen = 0x700800db;
        public static int ic_jp_fullscreen_exit = 0x700800dc;
        public static int ic_jp_lock = 0x700800dd;
        public static int ic_jp_lock_open = 0x700800de;
        public static int ic_jp_more = 0x700800df;
        public static int ic_jp_pause = 0x700800e0;
        public static int ic_jp_picture_in_picture = 0x700800e1;
        public static int ic_jp_play = 0x700800e2;
        public static int ic_jp_seek_back = 0x700800e3;
        public static int ic_jp_seek_forward = 0x700800e4;
        public static int ic_jp_share = 0x700800e5;
        public static int ic_jp_skip_next = 0x700800e6;
        public static int ic_jp_volume = 0x700800e7;
        public static int ic_jp_volume_off = 0x700800e8;
        public static int jp_host_mark = 0x7008017b;
        public static int jp_splash_brand = 0x7008017c;
    }

    public static final class layout {
        private layout() {}

        public static int jp_embedded_film_player_view = 0x700d0029;
    }

    public static final class string {
        private string() {}

        public static int jp_splash_content_description = 0x700f0061;
        public static int jp_splash_status_loading = 0x700f0062;
        public static int jp_splash_trust_line = 0x700f0063;
    }
}
