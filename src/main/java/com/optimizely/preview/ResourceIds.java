/*
 * Holds fixed int identifiers for the preview screens' strings, layouts, views, drawables and
 * menu, grouped into one nested class per kind. The values are literals, so they do not follow
 * resource changes on their own and must be kept in step when the resources are rebuilt.
 */
package com.optimizely.preview;

/**
 * Every member is a public static final int constant, so each use compiles to the literal value
 * itself.
 */
public final class ResourceIds {
    /**
     * For example, getString(ResourceIds.StringIds.button_done) returns the intended text only if
     * this value equals that string's id in the built app.
     */
    public static final class StringIds {
        public static final int row_title_event = 2131755257;
        public static final int row_title_error = 2131755256;
        public static final int original_var_label = 2131755247;
        public static final int act_exp_title = 2131755037;
        public static final int edit_info_ab_title = 2131755133;
        public static final int button_reset = 2131755045;
        public static final int edit_mode_desc = 2131755134;
        public static final int navigation_section_description = 2131755244;
        public static final int variations_section_title = 2131755424;
        public static final int navigation_section_title = 2131755245;
        public static final int menu_activity = 2131755218;
        public static final int variations_section_description = 2131755423;
        public static final int button_done = 2131755044;
        public static final int menu_quit = 2131755219;
        public static final int timestamp_just_now_label = 2131755275;
        public static final int apply_button_title = 2131755041;
        public static final int exit_preview_button = 2131755204;
        public static final int start_preview_button = 2131755270;
        public static final int cd_log_row_icon = 2131755087;
    }

    /**
     * A stale value here inflates a different layout or fails at run time, with no compile-time
     * check.
     */
    public static final class LayoutIds {
        public static final int activity_edit_info = 2131492895;
        public static final int activity_preview = 2131492905;
        public static final int activity_preview_logs = 2131492906;
        public static final int activity_preview_vars = 2131492907;
        public static final int row_log = 2131492992;
        public static final int row_var = 2131492993;
    }

    /**
     * Being constant expressions, these ids can serve as switch case labels, for example to tell
     * reset from done in a click handler.
     */
    public static final class ViewIds {
        public static final int textView = 2131296689;
        public static final int textView2 = 2131296690;
        public static final int textView3 = 2131296691;
        public static final int textView4 = 2131296692;
        public static final int textView5 = 2131296693;
        public static final int expList = 2131296462;
        public static final int desc = 2131296430;
        public static final int button = 2131296356;
        public static final int activity_log = 2131296306;
        public static final int button2 = 2131296357;
        public static final int quit = 2131296609;
        public static final int iconFrame = 2131296486;
        public static final int buttonBar = 2131296358;
        public static final int reset = 2131296616;
        public static final int type = 2131296793;
        public static final int icon = 2131296485;
        public static final int list = 2131296527;
        public static final int timeStamp = 2131296708;
        public static final int done = 2131296440;
    }

    /**
     * A wrong value here fails only at run time, when the resource lookup throws or loads another
     * item.
     */
    public static final class DrawableIds {
        public static final int ic_exit_to_app_white_24dp = 2131231174;
        public static final int ic_library_books_white_24dp = 2131231208;
        public static final int ic_close_black_24dp = 2131231171;
        public static final int ic_check_black_24dp = 2131231170;
        public static final int ic_info_black_18dp = 2131231207;
    }

    /**
     * Menu id for the preview screen. It must match the built resource like the others.
     */
    public static final class MenuIds {
        /**
         * The single menu entry; a new menu needs its own constant here.
         */
        public static final int menu_preview_exps = 2131558402;
    }
}
