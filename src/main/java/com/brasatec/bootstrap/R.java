package com.brasatec.bootstrap;

public final class R {

    private R() {
        // private constructor. These cannot be instantiated
    }

    public static final class color {
        private color() {

        }
        public static int recovered_bootstrap_launch_background = 2131034185;
    }

    public static final class drawable {
        private drawable() {

        }
        public static int recovered_bootstrap_native_splash = 2131165283;
        public static int recovered_bootstrap_transparent_splash_icon = 2131165284;
        public static int recovered_bootstrap_window_background = 2131165285;
    }

    public static final class style {
        private style() {

        }
        public static int RecoveredBootstrapGameActivityTheme = 2131624110;
    }

    public static final class xml {
        private xml() {

        }
        public static int bootstrap_file_paths = 2131755008;
        public static int recovered_secure_backup_rules = 2131755009;
        public static int recovered_secure_data_extraction_rules = 2131755010;
    }
}
