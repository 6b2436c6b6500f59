package android.support.v7.e;

public final class R {

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165293;
        public static final int compat_button_inset_vertical_material = 2131165294;
        public static final int compat_button_padding_horizontal_material = 2131165295;
        public static final int compat_button_padding_vertical_material = 2131165296;
        public static final int compat_control_corner_material = 2131165297;
        public static final int fastscroll_default_thickness = 2131165347;
        public static final int fastscroll_margin = 2131165348;
        public static final int fastscroll_minimum_range = 2131165349;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165371;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131165372;
        public static final int item_touch_helper_swipe_escape_velocity = 2131165373;
        public static final int notification_action_icon_size = 2131165383;
        public static final int notification_action_text_size = 2131165384;
        public static final int notification_big_circle_margin = 2131165385;
        public static final int notification_content_margin_start = 2131165386;
        public static final int notification_large_icon_height = 2131165387;
        public static final int notification_large_icon_width = 2131165388;
        public static final int notification_main_column_padding_top = 2131165389;
        public static final int notification_media_narrow_margin = 2131165390;
        public static final int notification_right_icon_size = 2131165391;
        public static final int notification_right_side_padding_top = 2131165392;
        public static final int notification_small_icon_background_padding = 2131165393;
        public static final int notification_small_icon_size_as_large = 2131165394;
        public static final int notification_subtext_size = 2131165395;
        public static final int notification_top_pad = 2131165396;
        public static final int notification_top_pad_large_text = 2131165397;
   }

    public static final class styleable {
        public static final int[] FontFamily = {2130968775, 2130968776, 2130968777, 2130968778, 2130968779, 2130968780};
        public static final int[] FontFamilyFont = {android.R.attr.font, android.R.attr.fontWeight, android.R.attr.fontStyle, 2130968773, 2130968781, 2130968782};
        public static final int[] RecyclerView = {android.R.attr.orientation, android.R.attr.descendantFocusability, 2130968768, 2130968769, 2130968770, 2130968771, 2130968772, 2130968815, 2130968881, 2130968902, 2130968908};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 2;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 3;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 4;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 6;
        public static final int RecyclerView_layoutManager = 7;
        public static final int RecyclerView_reverseLayout = 8;
        public static final int RecyclerView_spanCount = 9;
        public static final int RecyclerView_stackFromEnd = 10;
    }
}
