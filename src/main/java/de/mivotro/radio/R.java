package de.mivotro.radio;

public final class R {
    private R() {}

    public static final class color {
        public static int rh_black = 2131100427;
        public static int rh_graphite = 2131100428;
        public static int rh_muted = 2131100429;
        public static int rh_pink_glow = 2131100430;
        public static int rh_red = 2131100431;
        public static int rh_red_dark = 2131100432;
        public static int rh_red_glow = 2131100433;
        public static int rh_red_soft = 2131100434;
        public static int rh_stroke = 2131100435;
        public static int rh_stroke_bright = 2131100436;
        public static int rh_surface_2 = 2131100437;
        public static int rh_surface_3 = 2131100438;
        public static int rh_white = 2131100439;

        private color() {}
    }

    public static final class drawable {
        public static int hero_glow = 2131230959;
        public static int hero_mivotro = 2131230960;
        public static int hero_scrim = 2131230961;
        public static int ic_back = 2131230963;
        public static int ic_launcher_foreground_adaptive = 2131230973;
        public static int ic_live = 2131230974;
        public static int ic_pause = 2131230982;
        public static int ic_play = 2131230983;
        public static int ic_podcast = 2131230984;
        public static int ic_schedule = 2131230985;
        public static int ic_support = 2131230987;
        public static int neon_accent_bar = 2131231049;
        public static int neon_badge_background = 2131231050;
        public static int neon_card_background = 2131231051;
        public static int player_button_bg = 2131231065;
        public static int player_cover_frame = 2131231066;
        public static int rockhateneu = 2131231067;
        public static int splash_screen = 2131231068;

        private drawable() {}
    }

    public static final class id {
        public static int badgeText = 2131361876;
        public static int bottomNav = 2131361883;
        public static int contentContainer = 2131361908;
        public static int heroCard = 2131362037;
        public static int heroImage = 2131362038;
        public static int heroSubtitle = 2131362039;
        public static int heroTitle = 2131362040;
        public static int nav_live = 2131362134;
        public static int nav_podcast = 2131362135;
        public static int nav_schedule = 2131362136;
        public static int nav_support = 2131362137;
        public static int playPauseButton = 2131362183;
        public static int playerCard = 2131362184;
        public static int playerCover = 2131362185;
        public static int playerCoverFrame = 2131362186;
        public static int playerSubtitle = 2131362187;
        public static int playerTitle = 2131362188;
        public static int scrollView = 2131362214;
        public static int sectionTitle = 2131362226;
        public static int splashImage = 2131362244;
        public static int toolbar = 2131362303;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131558428;
        public static int activity_splash = 2131558429;

        private layout() {}
    }

    public static final class menu {
        public static int bottom_nav_menu = 2131689472;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_foreground = 2131755009;
        public static int ic_launcher_round = 2131755010;

        private mipmap() {}
    }

    public static final class plurals {
        public static int live_listener_count = 2131820546;

        private plurals() {}
    }

    public static final class string {
        public static int app_disabled_badge = 2131951644;
        public static int app_disabled_default = 2131951645;
        public static int app_disabled_title = 2131951646;
        public static int app_name = 2131951647;
        public static int back_to_support = 2131951649;
        public static int contact_us = 2131951685;
        public static int cover_art = 2131951686;
        public static int gcm_defaultSenderId = 2131951749;
        public static int google_api_key = 2131951750;
        public static int google_app_id = 2131951751;
        public static int google_crash_reporting_api_key = 2131951752;
        public static int google_storage_bucket = 2131951753;
        public static int hero_badge = 2131951754;
        public static int hero_subtitle = 2131951755;
        public static int hero_title = 2131951756;
        public static int impressum = 2131951759;
        public static int impressum_fallback_text = 2131951760;
        public static int impressum_intro_text = 2131951761;
        public static int impressum_text = 2131951762;
        public static int later = 2131951764;
        public static int live_history_text = 2131951765;
        public static int live_history_title = 2131951766;
        public static int live_manifesto_text = 2131951767;
        public static int live_manifesto_title = 2131951768;
        public static int live_next_prefix = 2131951769;
        public static int live_now_fallback_title = 2131951770;
        public static int live_now_show_prefix = 2131951771;
        public static int live_now_show_title = 2131951772;
        public static int live_now_song_title = 2131951773;
        public static int more_details = 2131951812;
        public static int nav_live = 2131951875;
        public static int nav_podcast = 2131951876;
        public static int nav_schedule = 2131951877;
        public static int nav_support = 2131951878;
        public static int notification_channel_description = 2131951879;
        public static int notification_channel_name = 2131951880;
        public static int notification_paused = 2131951881;
        public static int notification_playing = 2131951882;
        public static int open_all_podcasts = 2131951883;
        public static int open_partner = 2131951884;
        public static int open_schedule = 2131951885;
        public static int open_website = 2131951886;
        public static int pause = 2131951892;
        public static int pause_radio = 2131951893;
        public static int play = 2131951894;
        public static int play_pause = 2131951895;
        public static int player_default_subtitle = 2131951896;
        public static int player_default_title = 2131951897;
        public static int podcast_default_description = 2131951898;
        public static int podcast_hear = 2131951899;
        public static int podcast_intro_text = 2131951900;
        public static int podcast_intro_title = 2131951901;
        public static int project_id = 2131951902;
        public static int push_channel_description = 2131951903;
        public static int push_channel_name = 2131951904;
        public static int push_default_body = 2131951905;
        public static int schedule_dynamic_text = 2131951906;
        public static int schedule_text = 2131951907;
        public static int schedule_title = 2131951908;
        public static int start_radio = 2131951915;
        public static int stop = 2131951917;
        public static int stream_paused = 2131951918;
        public static int stream_running = 2131951919;
        public static int support_dynamic_text = 2131951920;
        public static int support_dynamic_title = 2131951921;
        public static int support_intro_text = 2131951922;
        public static int support_intro_title = 2131951923;
        public static int toolbar_subtitle = 2131951924;
        public static int update_available_message = 2131951925;
        public static int update_available_title = 2131951926;
        public static int update_now = 2131951927;

        private string() {}
    }

    public static final class style {
        public static int Theme_MivoTroRadio = 2132017824;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2132148224;
        public static int data_extraction_rules = 2132148225;
        public static int network_security_config = 2132148226;

        private xml() {}
    }
}
