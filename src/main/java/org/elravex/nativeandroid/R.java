package org.elravex.nativeandroid;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_elravex = 2130771968;

        private drawable() {
        }
    }

    public static final class string {
        public static int activate = 2130837504;
        public static int android_driver = 2130837505;
        public static int aspect = 2130837506;
        public static int async_shaders = 2130837507;
        public static int automatic = 2130837508;
        public static int balanced = 2130837509;
        public static int blend = 2130837510;
        public static int blend_detail = 2130837511;
        public static int blend_short = 2130837512;
        public static int cancel = 2130837513;
        public static int catalog_failed = 2130837514;
        public static int checking_folder = 2130837515;
        public static int close = 2130837516;
        public static int compatibility_review = 2130837517;
        public static int controls = 2130837518;
        public static int credits_tab = 2130837519;
        public static int dof = 2130837520;
        public static int download = 2130837521;
        public static int download_driver = 2130837522;
        public static int download_mako = 2130837523;
        public static int download_update = 2130837524;
        public static int driver_hub = 2130837525;
        public static int driver_installed = 2130837526;
        public static int driver_selected = 2130837527;
        public static int edit_controls = 2130837528;
        public static int edit_fullscreen = 2130837529;
        public static int editor_done = 2130837530;
        public static int editor_drag = 2130837531;
        public static int editor_reset_action = 2130837532;
        public static int editor_reset_body = 2130837533;
        public static int editor_reset_short = 2130837534;
        public static int editor_reset_title = 2130837535;
        public static int editor_resize = 2130837536;
        public static int editor_shape = 2130837537;
        public static int effects = 2130837538;
        public static int fg_fsr_active = 2130837539;
        public static int fg_fsr_hint = 2130837540;
        public static int folder_help = 2130837541;
        public static int fps_limit = 2130837542;
        public static int fps_unlimited = 2130837543;
        public static int frame_generation = 2130837544;
        public static int frame_model = 2130837545;
        public static int frame_motion = 2130837546;
        public static int framegen_active = 2130837547;
        public static int framegen_failed = 2130837548;
        public static int framegen_loading = 2130837549;
        public static int framegen_off = 2130837550;
        public static int framegen_unsupported = 2130837551;
        public static int game_default = 2130837552;
        public static int game_folder = 2130837553;
        public static int gpu_detecting = 2130837554;
        public static int gpu_unknown = 2130837555;
        public static int graphics = 2130837556;
        public static int graphics_performance = 2130837557;
        public static int half_precision = 2130837558;
        public static int home_tab = 2130837559;
        public static int import_driver = 2130837560;
        public static int import_kind = 2130837561;
        public static int import_lossless = 2130837562;
        public static int imported = 2130837563;
        public static int in_game_hint = 2130837564;
        public static int installed = 2130837565;
        public static int installed_title = 2130837566;
        public static int installing_framegen = 2130837567;
        public static int internal_resolution = 2130837568;
        public static int kind_hub = 2130837569;
        public static int loading_catalog = 2130837570;
        public static int mako_license = 2130837571;
        public static int method = 2130837572;
        public static int missing_model_dll = 2130837573;
        public static int missing_model_mako = 2130837574;
        public static int model_required = 2130837575;
        public static int motion_blur = 2130837576;
        public static int native_resolution = 2130837577;
        public static int no_browser = 2130837578;
        public static int no_catalog = 2130837579;
        public static int no_drivers = 2130837580;
        public static int off = 2130837581;
        public static int opacity = 2130837582;
        public static int open_hub = 2130837583;
        public static int open_kind_hub = 2130837584;
        public static int output_resolution = 2130837585;
        public static int pad_accelerate = 2130837586;
        public static int pad_brake = 2130837587;
        public static int pad_description = 2130837588;
        public static int pad_jump = 2130837589;
        public static int pad_look_back = 2130837590;
        public static int pad_pause = 2130837591;
        public static int pad_steer = 2130837592;
        public static int pad_tow = 2130837593;
        public static int pad_weapon = 2130837594;
        public static int panvk_optional = 2130837595;
        public static int pending = 2130837596;
        public static int performance = 2130837597;
        public static int performance_hud = 2130837598;
        public static int performance_mode = 2130837599;
        public static int pick_folder = 2130837600;
        public static int play = 2130837601;
        public static int potato = 2130837602;
        public static int potato_detail = 2130837603;
        public static int project_about = 2130837604;
        public static int project_github = 2130837605;
        public static int quality = 2130837606;
        public static int quality_high = 2130837607;
        public static int quality_low = 2130837608;
        public static int quality_medium = 2130837609;
        public static int quality_very_low = 2130837610;
        public static int race_controls = 2130837611;
        public static int race_settings = 2130837612;
        public static int refresh = 2130837613;
        public static int releases = 2130837614;
        public static int selected = 2130837615;
        public static int settings_tab = 2130837616;
        public static int shadows = 2130837617;
        public static int sharpness = 2130837618;
        public static int show_fps = 2130837619;
        public static int starting_game = 2130837620;
        public static int stock_driver = 2130837621;
        public static int stock_panvk = 2130837622;
        public static int stock_supported = 2130837623;
        public static int stock_turnip = 2130837624;
        public static int stock_unsupported = 2130837625;
        public static int texture_filter = 2130837626;
        public static int texture_quality = 2130837627;
        public static int touch = 2130837628;
        public static int touch_controls = 2130837629;
        public static int ultra_performance = 2130837630;
        public static int ultra_quality = 2130837631;
        public static int understood = 2130837632;
        public static int upscale_fallback = 2130837633;
        public static int upscale_waiting = 2130837634;
        public static int upscale_waiting_taa = 2130837635;
        public static int upscaler_active = 2130837636;
        public static int upscaler_quality = 2130837637;
        public static int version_unknown = 2130837638;
        public static int vulkan_available = 2130837639;
        public static int vulkan_compatibility = 2130837640;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_ElraVex = 2130903040;

        private style() {
        }
    }
}
