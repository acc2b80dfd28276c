package xyz.obdanix.applib;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131296257;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 2130837508;
        public static int primary = 2130837511;
        public static int primary_dark = 2130837512;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_XiyuApplib = 2131361802;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2131492864;
    }
}
