package com.tortafen.fleetmsinstaller;

public final class R {
    private R() {}
    public static final class color {
        public static final int black = 0x7f050021;
        public static final int purple_200 = 0x7f050242;
        public static final int purple_500 = 0x7f050243;
        public static final int purple_700 = 0x7f050244;
        public static final int teal_200 = 0x7f050252;
        public static final int teal_700 = 0x7f050253;
        public static final int white = 0x7f050259;
        private color() {}
    }
    public static final class drawable {
        public static final int ic_launcher_background = 0x7f070068;
        public static final int ic_launcher_foreground = 0x7f070069;
        private drawable() {}
    }
    public static final class id {
        public static final int main_btn = 0x7f0800f4;
        public static final int main_tv = 0x7f0800f5;
        private id() {}
    }
    public static final class layout {
        public static final int activity_main = 0x7f0b001c;
        private layout() {}
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f0c0000;
        public static final int ic_launcher_round = 0x7f0c0001;
        private mipmap() {}
    }
    public static final class string {
        public static final int app_name = 0x7f0e001c;
        private string() {}
    }
    public static final class style {
        public static final int Theme_FleetMsInstaller = 0x7f0f0214;
        private style() {}
    }
    public static final class xml {
        public static final int backup_rules = 0x7f110000;
        public static final int data_extraction_rules = 0x7f110001;
        public static final int file_paths = 0x7f110002;
        private xml() {}
    }
}
