package ru.valbelio.edge;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_monochrome = 0x7F070063; public static int ic_valbelio_mark = 0x7F070064; public static int bg_card = 0x7F070050; public static int bg_status_pending = 0x7F070051; public static int bg_status_ready = 0x7F070052; public static int ic_arrow_back = 0x7F07005B; public static int ic_launcher_foreground = 0x7F070062; public static int launch_background = 0x7F070065;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7F0C0000;
        public static int ic_launcher_round = 0x7F0C0001;

        private mipmap() {}
    }

    public static final class layout {
        public static int activity_main = 0x7F0B001C; public static int item_diagnostic = 0x7F0B0020; public static int item_status = 0x7F0B0021;

        private layout() {}
    }

    public static final class id {
        public static int startup_surface = 0x7F080098;
        public static int native_status_surface = 0x7F08006B;
        public static int status_list = 0x7F08009A;
        public static int status_label = 0x7F080099;
        public static int status_value = 0x7F08009B;
        public static int diagnostic_list = 0x7F08004F;
        public static int diagnostic_label = 0x7F08004E;
        public static int diagnostic_value = 0x7F080050;
        public static int open_pos_button = 0x7F080074;       public static int show_logs_button = 0x7F080090;
        public static int show_settings_button = 0x7F080091;
        public static int pos_browser_container = 0x7F080076; public static int back_to_pos_button = 0x7F08003E;

        private id() {}
    }

    public static final class color {
        public static int background = 0x7F05001E;
        public static int surface = 0x7F050059;
        public static int brand_primary = 0x7F050023;
        public static int accent = 0x7F050019;
        public static int text_primary = 0x7F050060;
        public static int text_secondary = 0x7F050061;
        public static int status_ready = 0x7F050057;
        public static int status_pending = 0x7F050055;
        public static int status_ready_background = 0x7F050058;
        public static int status_pending_background = 0x7F050056;
        public static int launcher_icon_background = 0x7F050038;

        private color() {}
    }

    public static final class style {
        public static int Theme_ValbelioEdge = 0x7F0E010B;
        public static int ValbelioEdgeCard = 0x7F0E00AB;

        private style() {}
    }

    public static final class string {
        public static int app_name = 0x7F0D0022;
        public static int product_subtitle = 0x7F0D0042;
        public static int startup_explanation = 0x7F0D0051;
        public static int startup_loading = 0x7F0D0052;
        public static int status_heading = 0x7F0D0055;
        public static int status_not_started = 0x7F0D0058;
        public static int status_starting = 0x7F0D005B;
        public static int status_ready = 0x7F0D005A;
        public static int status_failed = 0x7F0D0054;
        public static int status_stopping = 0x7F0D005D;
        public static int status_stopped = 0x7F0D005C;
        public static int status_unknown = 0x7F0D005E;
        public static int status_out_of_scope_a3 = 0x7F0D0059;
        public static int status_not_initialized = 0x7F0D0056;
        public static int status_not_installed = 0x7F0D0057;
        public static int status_webview_too_old = 0x7F0D005F;
        public static int a3_disclaimer = 0x7F0D0000;

        public static int show_diagnostics = 0x7F0D0050; public static int logs_title = 0x7F0D0040; public static int settings_title = 0x7F0D004F;
        public static int action_back_to_pos = 0x7F0D001C; public static int action_refresh = 0x7F0D001F; public static int diagnostics_heading = 0x7F0D003E; public static int component_android_host = 0x7F0D002A; public static int component_edge_core = 0x7F0D002B; public static int component_local_http = 0x7F0D002D; public static int component_sqlite = 0x7F0D002F; public static int component_hardware = 0x7F0D002C; public static int component_pos_ui = 0x7F0D002E; public static int diagnostic_app_version = 0x7F0D0032; public static int diagnostic_build_type = 0x7F0D0033; public static int diagnostic_android = 0x7F0D0030; public static int diagnostic_android_value = 0x7F0D0031; public static int diagnostic_device = 0x7F0D0034; public static int diagnostic_primary_abi = 0x7F0D0038; public static int diagnostic_supported_abis = 0x7F0D003D; public static int diagnostic_storage = 0x7F0D003B; public static int diagnostic_storage_value = 0x7F0D003C; public static int diagnostic_memory = 0x7F0D0036; public static int diagnostic_memory_value = 0x7F0D0037; public static int diagnostic_processors = 0x7F0D003A; public static int diagnostic_displays = 0x7F0D0035; public static int diagnostic_primary_display = 0x7F0D0039; public static int logs_empty = 0x7F0D003F; public static int settings_invalid = 0x7F0D0046; public static int settings_log_level = 0x7F0D0048; public static int settings_printing = 0x7F0D004A; public static int settings_restart_note = 0x7F0D004B;
        public static int action_cancel = 0x7F0D001D; public static int action_close = 0x7F0D001E; public static int action_save = 0x7F0D0020; public static int open_pos = 0x7F0D0041; public static int settings_cloud_sync_optional = 0x7F0D0044; public static int settings_cloud_sync_url = 0x7F0D0045; public static int settings_license_server_url = 0x7F0D0047; public static int settings_print_worker_enabled = 0x7F0D0049; public static int settings_save_failed = 0x7F0D004C; public static int settings_saved = 0x7F0D004D; public static int settings_terminal_name = 0x7F0D004E;

        private string() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7F100000;
        public static int network_security_config = 0x7F100001;

        private xml() {}
    }
}
