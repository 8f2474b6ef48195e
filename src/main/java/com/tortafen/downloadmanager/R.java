package com.tortafen.downloadmanager;

public final class R {
    private R() {}
    public static final class drawable {
        public static final int ic_alarm_02 = 0x7f070065;
        private drawable() {}
    }
    public static final class string {
        public static final int download_status_delete_current_map_data = 0x7f0e0025;
        public static final int download_status_downloading = 0x7f0e0026;
        public static final int download_status_finish = 0x7f0e0027;
        public static final int download_status_move_map_data_to_sd = 0x7f0e0028;
        public static final int download_status_start_unzip = 0x7f0e0029;
        public static final int download_status_unzip_fail = 0x7f0e002a;
        public static final int download_status_unzip_fail_empty_not_enough = 0x7f0e002b;
        public static final int download_status_unzip_finish = 0x7f0e002c;
        public static final int download_status_unziping = 0x7f0e002d;
        private string() {}
    }
}
