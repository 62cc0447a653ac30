package com.elsatia.vpn;

public final class R {

    private R() {
    }

    public static final class color {
        public static int accent_primary = 0x7f030002;

        public static int accent_connecting = 0x7f030000;

        public static int accent_disconnected = 0x7f030001;

        public static int bg_dark = 0x7f030005;

        public static int text_primary = 0x7f03001a;

        public static int text_secondary = 0x7f03001b;

        public static int surface_dark = 0x7f030019;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f05001f;

        public static int ic_mergo_logo = 0x7f050020;

        private drawable() {
        }
    }

    public static final class font {
        public static int vazirmatn_bold = 0x7f060000;

        public static int vazirmatn_medium = 0x7f060001;

        public static int vazirmatn_regular = 0x7f060002;

        public static int vazirmatn_semibold = 0x7f060003;

        private font() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;

        public static int ic_launcher_foreground = 0x7f0a0001;

        public static int ic_launcher_round = 0x7f0a0002;

        private mipmap() {
        }
    }

    public static final class string {
        public static int action_add_time = 0x7f0b0000;

        public static int action_connect = 0x7f0b0001;

        public static int action_disconnect = 0x7f0b0002;

        public static int action_emergency_time = 0x7f0b0003;

        public static int app_name = 0x7f0b0005;

        public static int disclosure_accept = 0x7f0b0024;

        public static int disclosure_message = 0x7f0b0025;

        public static int disclosure_title = 0x7f0b0026;

        public static int notification_channel_name = 0x7f0b006b;

        public static int notification_remaining = 0x7f0b006c;

        public static int notification_stop = 0x7f0b006d;

        public static int notification_title = 0x7f0b006e;

        public static int server_germany = 0x7f0b0084;

        public static int status_connected = 0x7f0b0089;

        public static int status_connecting = 0x7f0b008a;

        public static int status_disconnected = 0x7f0b008b;

        public static int status_disconnecting = 0x7f0b008c;

        public static int status_time_expired = 0x7f0b008d;

        public static int vpn_service_description = 0x7f0b0093;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_FreedomVPN = 0x7f0c000a;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0e0000;

        public static int network_security_config = 0x7f0e0003;

        private xml() {
        }
    }
}
