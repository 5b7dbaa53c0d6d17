package pellevan.shared;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int sg_back = 2131231529;
        public static int sg_close = 2131231530;
        public static int sg_logo = 2131231531;
        public static int sg_reload = 2131231532;
    }

    public static final class string {
        private string() {
        }

        public static int sg_error_message = 2131952091;
    }

    public static final class style {
        private style() {
        }

        public static int sg_catalogue = 2132018450;
    }

    public static final class layout {
        private layout() {
        }

        public static int sg_catalogue = 2131558827;
    }

    public static final class id {
        private id() {
        }

        public static int sg_close_button = 2131362900;
        public static int sg_error_container = 2131362901;
        public static int sg_inset_spacer_view = 2131362902;
        public static int sg_logo_image = 2131362903;
        public static int sg_progress = 2131362904;
        public static int sg_reload_button = 2131362905;
        public static int sg_web_view_container = 2131362906;
    }

    public static final class color {
        private color() {
        }

        public static int sg_black = 2131100573;
    }
}
