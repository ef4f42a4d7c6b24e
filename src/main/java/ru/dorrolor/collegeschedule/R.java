package ru.dorrolor.collegeschedule;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int colorAccent=2131034155;
        public static int colorPrimary=2131034156;
        public static int colorPrimaryDark=2131034157;
        public static int ic_launcher_background=2131034168;
        public static int widget_badge_bg   = 2131034205;
        public static int widget_badge_text = 2131034206;
        public static int widget_bg         = 2131034207;
        public static int widget_blue       = 2131034208;
        public static int widget_card_bg    = 2131034209;
        public static int widget_cyan       = 2131034210;
        public static int widget_stroke     = 2131034211;
        public static int widget_text_muted = 2131034212;
        public static int widget_text_primary   = 2131034213;
        public static int widget_text_secondary = 2131034214;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background=2131165280;
        public static int ic_launcher_foreground=2131165281;
        public static int splash=2131165296;
        public static int widget_background   = 2131165300;
        public static int widget_badge_bg     = 2131165301;
        public static int widget_item_bg      = 2131165302;
    }
    public static final class id {
        private id() {}
        public static int widget_content_container = 2131230912;
        public static int widget_current_card      = 2131230913;
        public static int widget_current_room      = 2131230914;
        public static int widget_current_status    = 2131230915;
        public static int widget_current_subject   = 2131230916;
        public static int widget_current_teacher   = 2131230917;
        public static int widget_current_time      = 2131230918;
        public static int widget_empty_container   = 2131230919;
        public static int widget_empty_subtitle    = 2131230920;
        public static int widget_empty_title       = 2131230921;
        public static int widget_footer            = 2131230922;
        public static int widget_group        = 2131230923;
        public static int widget_next_row      = 2131230924;
        public static int widget_next_subject  = 2131230925;
        public static int widget_next_time     = 2131230926;
        public static int widget_root         = 2131230927;
        public static int widget_title        = 2131230928;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main       = 2131427356;
        public static int widget_schedule     = 2131427374;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher=2131492864;
        public static int ic_launcher_foreground=2131492865;
        public static int ic_launcher_round=2131492866;
    }
    public static final class string {
        private string() {}
        public static int app_name=2131558428;
        public static int custom_url_scheme=2131558436;
        public static int package_name=2131558438;
        public static int title_activity_main=2131558441;
    }
    public static final class style {
        private style() {}
        public static int AppTheme=2131623941;
        public static int AppTheme_NoActionBar=2131623942;
        public static int AppTheme_NoActionBarLaunch=2131623943;
    }
    public static final class xml {
        private xml() {}
        public static int config=2131755008;
        public static int file_paths=2131755009;
        public static int widget_schedule_info=2131755010;
    }
}
