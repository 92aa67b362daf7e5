package com.sybevo.android.greendroid;

public final class R {

	public static final class attr {

		public static final int gdActionBarApplicationDrawable = 0x7F010001;
		public static final int gdActionBarBackground = 0x7f010002;
		public static final int gdActionBarDividerDrawable = 0x7f010003;
		public static final int gdActionBarDividerStyle = 0x7F010004;
		public static final int gdActionBarDividerWidth = 0x7F010005;
		public static final int gdActionBarHomeDrawable = 0x7f010006;
		public static final int gdActionBarItemBackground = 0x7f010007;
		public static final int gdActionBarItemColorAlt = 0x7F010008;
		public static final int gdActionBarItemColorNormal = 0x7F010009;
		public static final int gdActionBarItemStyle = 0x7F01000a;
		public static final int gdActionBarMaxItems = 0x7f01000b;
		public static final int gdActionBarStyle = 0x7F01000c;
		public static final int gdActionBarTitleColor = 0x7F01000d;
		public static final int gdActionBarTitleStyle = 0x7F01000e;
		public static final int gdDescriptionItemViewStyle = 0x7f01000f;
		public static final int gdDrawableHeight = 0x7f010010;
		public static final int gdDrawableItemViewStyle = 0x7F010011;
		public static final int gdDrawableItemViewStyleDrawable = 0x7f010012;
		public static final int gdDrawableItemViewStyleText = 0x7f010013;
		public static final int gdDrawableMargin = 0x7f010014;
		public static final int gdDrawableWidth = 0x7f010015;
		public static final int gdItemViewPreferredHalfHeight = 0x7f010016;
		public static final int gdItemViewPreferredHeight = 0x7f010017;
		public static final int gdItemViewPreferredPaddingLeft = 0x7f010018;
		public static final int gdLongTextItemViewStyle = 0x7f010019;
		public static final int gdPageIndicatorStyle = 0x7f01001a;
		public static final int gdProgressBarHeight = 0x7f01001b;
		public static final int gdProgressBarMargin = 0x7f01001c;
		public static final int gdProgressBarWidth = 0x7f01001d;
		public static final int gdProgressItemViewStyle = 0x7f01001e;
		public static final int gdProgressItemViewStyleProgressBar = 0x7f01001f;
		public static final int gdProgressItemViewStyleText = 0x7F010020;
		public static final int gdQuickActionBarItemStyle = 0x7F010021;
		public static final int gdQuickActionBarStyle = 0x7F010022;
		public static final int gdQuickActionGridItemStyle = 0x7F010023;
		public static final int gdQuickActionGridStyle = 0x7F010024;
		public static final int gdSegmentBackground = 0x7F010025;
		public static final int gdSegmentCheckmark = 0x7F010026;
		public static final int gdSegmentTextColor = 0x7F010027;
		public static final int gdSegmentTextSize = 0x7F010028;
		public static final int gdSegmentedBarStyle = 0x7F010029;
		public static final int gdSegmentedHostStyle = 0x7F01002A;
		public static final int gdSeparatorItemViewPreferredHeight = 0x7F01002B;
		public static final int gdSeparatorItemViewStyle = 0x7F01002C;
		public static final int gdSubtextItemViewStyle = 0x7F01002D;
		public static final int gdSubtextItemViewStyleSubtext = 0x7F01002E;
		public static final int gdSubtextItemViewStyleText = 0x7F01002F;
		public static final int gdSubtitleItemViewStyle = 0x7F010030;
		public static final int gdSubtitleItemViewStyleSubtitle = 0x7F010031;
		public static final int gdSubtitleItemViewStyleText = 0x7F010032;
		public static final int gdTabIndicatorBackground = 0x7F010033;
		public static final int gdTabIndicatorHeight = 0x7F010034;
		public static final int gdTabIndicatorStyle = 0x7F010035;
		public static final int gdTabIndicatorTextAppearance = 0x7F010036;
		public static final int gdTextAppearance = 0x7F010037;
		public static final int gdTextAppearanceLarge = 0x7f010038;
		public static final int gdTextAppearanceMedium = 0x7f010039;
		public static final int gdTextAppearanceSeparator = 0x7F01003A;
		public static final int gdTextAppearanceSmall = 0x7f01003b;
		public static final int gdTextItemViewStyle = 0x7F01003C;
		public static final int gdThumbnailItemViewStyle = 0x7F01003D;
		public static final int gdThumbnailItemViewStyleSubtitle = 0x7F01003E;
		public static final int gdThumbnailItemViewStyleText = 0x7F01003F;
		public static final int gdThumbnailItemViewStyleThumbnail = 0x7F010040;

		public static final int defaultSrc = 0x7F0100E0;
		public static final int url = 0x7F0100E1;
		public static final int inDensity = 0x7f0100e2;
		public static final int drawable = 0x7F0100F3;
		public static final int enabled = 0x7f0100fc;
		public static final int dotCount = 0x7f010109;
		public static final int activeDot = 0x7F01010A;
		public static final int dotDrawable = 0x7f01010b;
		public static final int dotSpacing = 0x7f01010c;
		public static final int gravity = 0x7f01010d;
		public static final int dotType = 0x7F01010E;
		public static final int isInProgress = 0x7F01011B;
		public static final int segmentedBar = 0x7F01012E;
		public static final int segmentedContentView = 0x7F01012F;
		public static final int dividerDrawable = 0x7F01012C;
		public static final int dividerWidth = 0x7F01012D;
		public static final int subtext = 0x7F010133;
		public static final int gdsubtitle = 0x7F010134;
		public static final int text = 0x7F010140;
		public static final int thumbnail = 0x7F010141;
		public static final int thumbnailURL = 0x7F010142;

		public static final int homeDrawable = 0x7F010046;
		public static final int maxItems = 0x7F010047;

		public static final int type = 0x7F010045;
		public static final int gdtitle = 0x7F010044;

	}

	public static final class id {

		public static final int gd_action_bar = 0x7f0d0005;
		public static final int gd_action_bar_home_item = 0x7f0d00a1;
		public static final int gd_action_bar_title = 0x7f0d00a2;
		public static final int gd_action_bar_item = 0x7f0d00a3;
		public static final int gd_drawable = 0x7f0d00a6;
		public static final int gd_action_bar_item_progress_bar = 0x7f0d00a4;
		public static final int gd_text = 0x7f0d00a7;
		public static final int gdi_header = 0x7f0d00a9;
		public static final int gdi_scroll = 0x7f0d00ab;
		public static final int gdi_arrow_up = 0x7f0d00aa;
		public static final int gdi_rack = 0x7f0d00ac;
		public static final int gdi_quick_action_items = 0x7f0d00ad;
		public static final int gdi_footer = 0x7f0d00ae;
		public static final int gdi_grid = 0x7f0d00b0;
		public static final int gdi_arrow_down = 0x7f0d00af;
		public static final int gd_separator_text = 0x7f0d00b1;
		public static final int gd_description = 0x7f0d00a5;
		public static final int gd_thumbnail = 0x7f0d00b4;
		public static final int gd_subtitle = 0x7f0d00b3;
		public static final int gd_subtext = 0x7f0d00b2;
		public static final int gd_progress_bar = 0x7f0d00a8;
		public static final int gd_action_bar_host = 0x7f0d0007;
		public static final int gd_action_bar_content_view = 0x7f0d0006;
		public static final int dashboard = 0x7f0d0013;
		public static final int empty = 0x7f0d0014;
		public static final int normal = 0x7f0d0015;
		public static final int gd_segmented_bar = 0x7f0d0008;
		public static final int gd_segmented_content_view = 0x7f0d0009;
		public static final int data = 0x7f0d0004;
		public static final int bottom = 0x7f0d0034;
		public static final int center = 0x7f0d0035;
		public static final int center_horizontal = 0x7f0d0036;
		public static final int center_vertical = 0x7f0d0037;
		public static final int left = 0x7f0d0038;
		public static final int right = 0x7f0d0039;
		public static final int top = 0x7f0d003a;
		public static final int multiple = 0x7f0d003b;
		public static final int single = 0x7f0d003c;

		public static final int mdpi = 0x7f0d0028;
		public static final int ldpi = 0x7f0d0027;
		public static final int hdpi = 0x7f0d0026;
		public static final int xhdpi = 0x7f0d0029;
	}
	
	public static final class drawable {
		
		public static final int gd_action_bar_add = 0x7f0200a9;
		public static final int gd_action_bar_all_friends = 0x7f0200aa;
		public static final int gd_action_bar_compass = 0x7f0200ab;
		public static final int gd_action_bar_compose = 0x7f0200ac;
		public static final int gd_action_bar_edit = 0x7f0200ad;
		public static final int gd_action_bar_export = 0x7f0200ae;
		public static final int gd_action_bar_eye = 0x7f0200af;
		public static final int gd_action_bar_gallery = 0x7f0200b0; 
		public static final int gd_action_bar_group = 0x7f0200b1;
		public static final int gd_action_bar_help = 0x7f0200b2;
		public static final int gd_action_bar_home = 0x7f0200b3;
		public static final int gd_action_bar_info = 0x7f0200b4;
		public static final int gd_action_bar_item = 0x7f0200B5;
		public static final int gd_action_bar_item_focused = 0x7f0200B6;
		public static final int gd_action_bar_item_pressed = 0x7f0200B7;
		public static final int gd_action_bar_list = 0x7f0200b8; 
		public static final int gd_action_bar_locate = 0x7f0200b9;
		public static final int gd_action_bar_locate_myself = 0x7f0200ba;
		public static final int gd_action_bar_mail = 0x7f0200bb; 
		public static final int gd_action_bar_refresh = 0x7f0200bc;
		public static final int gd_action_bar_search = 0x7f0200bd;
		public static final int gd_action_bar_settings = 0x7f0200be;
		public static final int gd_action_bar_share = 0x7f0200bf;
		public static final int gd_action_bar_slideshow = 0x7f0200c0;
		public static final int gd_action_bar_sort_alpha = 0x7f0200c1;
		public static final int gd_action_bar_sort_by_size = 0x7f0200c2;
		public static final int gd_action_bar_star = 0x7f0200c3;
		public static final int gd_action_bar_take_photo = 0x7f0200c4;
		public static final int gd_action_bar_talk = 0x7f0200c5;
		public static final int gd_action_bar_trashcan = 0x7f0200c6;
				
		public static final int gd_page_indicator_dot = 0x7f0200c7;
		public static final int gd_page_indicator_dot_focused = 0x7f0200c8;
		public static final int gd_page_indicator_dot_normal = 0x7f0200c9;
		public static final int gd_page_indicator_dot_normal_focused = 0x7f0200ca;
		public static final int gd_page_indicator_dot_normal_normal =0x7f0200cb;
		public static final int gd_page_indicator_dot_normal_pressed =0x7f0200cc;
		public static final int gd_page_indicator_dot_pressed = 0x7f0200cd;
		public static final int gd_page_indicator_dot_selected = 0x7f0200ce;
		public static final int gd_page_indicator_dot_selected_focused = 0x7f0200cf;
		public static final int gd_page_indicator_dot_selected_normal = 0x7f0200d0;
		public static final int gd_page_indicator_dot_selected_pressed = 0x7f0200d1;
		public static final int gd_quick_action_arrow_up = 0x7f0200d2;
		public static final int gd_quick_action_bar_arrow_down =0x7f0200d3;
		public static final int gd_quick_action_bar_background =0x7f0200d4;
		public static final int gd_quick_action_bar_bottom_frame =0x7f0200d5;
		public static final int gd_quick_action_bar_grip_left = 0x7f0200d6;
		public static final int gd_quick_action_bar_grip_right = 0x7f0200d7;
		public static final int gd_quick_action_bar_item = 0x7f0200d8;
		public static final int gd_quick_action_bar_item_normal = 0x7f0200d9;
		public static final int gd_quick_action_bar_item_pressed = 0x7f0200da;
		public static final int gd_quick_action_bar_item_selected = 0x7f0200db;
		public static final int gd_quick_action_grid_arrow_down =0x7f0200dc;
		public static final int gd_quick_action_grid_bg = 0x7f0200dd;
		public static final int gd_quick_action_grid_bottom_frame =0x7f0200de;
		public static final int gd_quick_action_grid_selector = 0x7f0200df;
		public static final int gd_quick_action_grid_selector_focused =0x7f0200e0;
		public static final int gd_quick_action_grid_selector_pressed =0x7f0200e1;
		public static final int gd_quick_action_top_frame = 0x7f0200e2;
		public static final int gd_segment_checkmark = 0x7f0200e3;
		public static final int gd_segment_checkmark_off = 0x7F0200E4;
		public static final int gd_segment_checkmark_on = 0x7F0200E5;
		public static final int gd_segment_divider = 0x7F0200E6;
		public static final int gd_segment_label = 0x7F0200E7;
		public static final int gd_segment_label_focused = 0x7F0200E8;
		public static final int gd_segment_label_normal = 0x7F0200E9;
		public static final int gd_segment_label_pressed = 0x7F0200EA;
		public static final int gd_shadow_bottom = 0x7F0200EB;
		public static final int gd_shadow_top = 0x7F0200EC;
		public static final int gd_tab_indicator = 0x7F0200ED;
		public static final int gd_tab_indicator_normal = 0x7F0200EE;
		public static final int gd_tab_indicator_pressed = 0x7F0200EF;
		public static final int gd_tab_indicator_selected = 0x7f0200f0;
		public static final int gd_tab_indicator_unselected =0x7f0200f1;

	}
	
	public static final class anim {
		public static final int	gd_grow_from_bottom = 0x7f05000a;
		public static final int	gd_grow_from_bottomleft_to_topright =0x7f05000b;
		public static final int	gd_grow_from_bottomright_to_topleft =0x7f05000c;
		public static final int gd_grow_from_top = 0x7f05000d;
		public static final int	gd_grow_from_topleft_to_bottomright =0x7f05000e;
		public static final int	gd_grow_from_topright_to_bottomleft =0x7f05000f;
		public static final int	gd_shrink_from_bottom =0x7f050011;
		public static final int	gd_shrink_from_bottomleft_to_topright =0x7f050012;
		public static final int	gd_shrink_from_bottomright_to_topleft =0x7f050013;
		public static final int	gd_shrink_from_top = 0x7f050014;
		public static final int	gd_shrink_from_topleft_to_bottomright =0x7f050015;
		public static final int	gd_shrink_from_topright_to_bottomleft =0x7f050016;
		public static final int gd_rack = 0x7f050010;



	}
	
	public static final class color {
		public static final int gd_action_bar_tint = 0x7f0c004e;
		public static final int gd_action_bar_divider_tint = 0x7f0c004d;
	}
	
	public static final class dimen {
		public static final int gd_action_bar_height = 0x7f0900f1;
		public static final int gd_arrow_offset = 0x7f0900f2;
		public static final int gd_drawable_height = 0x7f0900f3;
		public static final int gd_drawable_margin = 0x7f0900f4;
		public static final int gd_drawable_width = 0x7f0900f5;
		public static final int gd_item_view_half_height = 0x7f0900f6;
		public static final int gd_item_view_height = 0x7f0900f7;
		public static final int gd_item_view_padding_left = 0x7f0900f8;
		public static final int gd_progress_bar_height = 0x7f0900f9;
		public static final int gd_progress_bar_margin = 0x7f0900fa; 
		public static final int gd_progress_bar_width = 0x7f0900fb;
		public static final int gd_separator_item_view_height = 0x7f0900fc;
		public static final int gd_separator_item_view_padding_left = 0x7f0900fd;		
		
	}
	
	public static final class layout {
		public static final int gd_action_bar_dashboard = 0x7f040021;
		public static final int gd_action_bar_empty = 0x7f040022;
		public static final int gd_action_bar_item_base = 0x7f040023;
		public static final int gd_action_bar_item_loader = 0x7f040024;
		public static final int gd_action_bar_normal = 0x7f040025;
		public static final int gd_content_dashboard = 0x7f040026;
		public static final int gd_content_empty = 0x7f040027;
		public static final int gd_content_normal = 0x7f040028;
		public static final int gd_description_item_view = 0x7f040029;
		public static final int gd_drawable_item_view = 0x7f04002a;
		public static final int gd_expandable_list_content_dashboard = 0x7F04002B;
		public static final int gd_expandable_list_content_empty = 0x7F04002C;
		public static final int gd_expandable_list_content_normal = 0x7F04002D;
		public static final int gd_list_content_dashboard = 0x7f04002E;
		public static final int gd_list_content_empty = 0x7f04002F;
		public static final int gd_list_content_normal = 0x7f040030;
		public static final int gd_long_text_item_view = 0x7f040031;
		public static final int gd_progress_item_view = 0x7f040032;
		public static final int gd_quick_action_bar = 0x7f040033;
		public static final int gd_quick_action_bar_item = 0x7f040034;
		public static final int gd_quick_action_grid = 0x7F040035;
		public static final int gd_quick_action_grid_item = 0x7f040036;
		public static final int gd_segment = 0x7F040037;
		public static final int gd_separator_item_view = 0x7f040038;
		public static final int gd_subtext_item_view = 0x7f040039;
		public static final int gd_subtitle_item_view = 0x7f04003a;
		public static final int gd_tab_content = 0x7f04003b;
		public static final int gd_tab_indicator = 0x7f04003c;
		public static final int gd_text_item_view = 0x7f04003d;
		public static final int gd_thumbnail_item_view = 0x7f04003e;
	}
	
	public static final class string {
		public static final int gd_add = 0x7f08004b;
		public static final int gd_all_friends = 0x7f08004c;
		public static final int gd_compass = 0x7f08004d;
		public static final int gd_compose = 0x7f08004e;
		public static final int gd_edit = 0x7f08004f;
		public static final int gd_export = 0x7f080050;
		public static final int gd_eye = 0x7f080051;
		public static final int gd_gallery = 0x7f080052;
		public static final int gd_go_home = 0x7f080053;
		public static final int gd_group = 0x7F080054;
		public static final int gd_help = 0x7F080055;
		public static final int gd_info = 0x7F080056;
		public static final int gd_list = 0x7f080057;
		public static final int gd_locate = 0x7f080058;
		public static final int gd_locate_myself = 0x7f080059;
		public static final int gd_mail = 0x7f08005a;
		public static final int gd_pick_photo = 0x7f08005b;
		public static final int gd_refresh = 0x7f08005c;
		public static final int gd_search = 0x7f08005d;
		public static final int gd_settings = 0x7f08005e;
		public static final int gd_share = 0x7f08005f;
		public static final int gd_slideshow = 0x7f080060;
		public static final int gd_sort_alpha = 0x7F080067;
		public static final int gd_sort_by_size = 0x7f080061;
		public static final int gd_star = 0x7f080062;
		public static final int gd_take_photo = 0x7f080063;
		public static final int gd_talk = 0x7F080064;
		public static final int gd_trashcan = 0x7F080065;
		
		public static final int app_name = 0x7F080083;
		public static final int send_mail = 0x7F080128;
		public static final int take_picture_fail = 0x7F08012A;
		public static final int shadow = 0x7F080129;
		public static final int highlight = 0x7F0800C5;
		public static final int adjust_oval = 0x7F08007A;
		public static final int pick_a_friend = 0x7F080117;
		public static final int blush = 0x7F080087;
		public static final int upper_blush = 0x7F08012E;
		public static final int lower_blush = 0x7F0800D1;
		public static final int lipstick = 0x7F0800CF;
		public static final int liner = 0x7F0800CC;
		public static final int mascara = 0x7F0800D3;
		public static final int crease = 0x7F08008F;
		public static final int eyes = 0x7F0800AF;
		public static final int lips = 0x7F0800CE;
		public static final int lip_liner = 0x7F0800CD;
		public static final int gloss = 0x7F0800BF;
		public static final int glamour = 0x7F0800BD;
		public static final int glitter = 0x7F0800BE;
		public static final int feedback_or_suggestions = 0x7F0800B4;
		public static final int finish_adjusting = 0x7F0800B6;
		public static final int applying_makeup = 0x7F080085;		
		public static final int apple = 0x7F080084;
		public static final int pick_a_language = 0x7F080118;
		public static final int products = 0x7F08011D;
		public static final int has_crashed = 0x7F0800C4;
		public static final int dialog_rate_message = 0x7F08009F;
		public static final int dialog_rate_now = 0x7F0800A1;
		public static final int dialog_rate_title = 0x7F0800A2;
		public static final int align_face = 0x7F080081;
		public static final int adjust_points = 0x7F08007B;
		public static final int finalize = 0x7F0800B5;
		public static final int definition = 0x7F080097;
		public static final int intensity = 0x7F0800C8;
		public static final int lid = 0x7F0800CB;
		public static final int compare = 0x7F08008D;
		public static final int camera = 0x7F080089;
		public static final int save = 0x7F080120;
		public static final int rotate_90 = 0x7F08011F;
		public static final int products_used = 0x7F08011E;
		public static final int please_adjust_points = 0x7F08011A;
		public static final int please_align_face = 0x7F08011B;
		public static final int adjust_points_tip_1 = 0x7F08007C;
		public static final int adjust_points_tip_2 = 0x7F08007D;
		public static final int contact_you = 0x7F08008E;
		public static final int yes = 0x7F080131;
		public static final int no = 0x7F08010E;
		public static final int clear = 0x7F08008C;
		public static final int after = 0x7F08007F;
		public static final int before = 0x7F080086;
		public static final int picture_error = 0x7F080119;
		public static final int new_photo = 0x7F08010D;
		public static final int select_new_photo_question = 0x7F080125;
		public static final int on_android = 0x7F080115;
		public static final int fantasy = 0x7F0800B2;
		public static final int foundation = 0x7F0800BA;
		public static final int bottom = 0x7F080088;
		public static final int newText = 0x7F08010C;
		public static final int natural = 0x7F08010B;
		public static final int save_priv_model_question = 0x7F080121;
		public static final int loading = 0x7F0800D0;
		public static final int save_private_model = 0x7F080122;		
		public static final int no_internet = 0x7F080110;
		public static final int saved_to_disk = 0x7F080123;
		public static final int image_posted_to_facebook = 0x7F0800C6;
		public static final int cancel = 0x7F08008A;
		public static final int mouth_closed = 0x7F0800DE;
		public static final int select_picture = 0x7f080126;
		public static final int makeup_error = 0x7f0800d2;
		public static final int top = 0x7f08012d;
		public static final int select = 0x7f080124;
		public static final int no_makeup = 0x7f080111;
		public static final int image_resized_msg = 0x7f0800c7;
		public static final int dialog_exit_app_yes = 0x7f08009a;
		public static final int dialog_exit_app_no = 0x7f080099;
		public static final int dialog_exit_app_message = 0x7f080098;
		public static final int dialog_rate_later = 0x7f08009e;
		public static final int dialog_rate_never = 0x7f0800a0;
		public static final int use_model_photo = 0x7f08012f;
		public static final int no_albums = 0x7f08010f;
		public static final int no_profile_pics = 0x7f080113;
		public static final int album = 0x7f080080;
		public static final int all = 0x7f080082;
		public static final int change_language = 0x7f08008b;
		public static final int default_models = 0x7f080096;
		public static final int ok = 0x7f080114;
		public static final int later = 0x7f0800ca;
		public static final int internet_error = 0x7f0800c9;
		public static final int outer = 0x7f080116;
		public static final int warning = 0x7f080130;
		public static final int feedback_for = 0x7f0800b3;
		public static final int finish_aligning_points = 0x7f0800b9;
		public static final int finish_aligning_face = 0x7f0800b8;
		public static final int finish_aligning = 0x7f0800b7;
		public static final int no_products_selected = 0x7f080112;
		public static final int private_models = 0x7f08011c;
		public static final int face = 0x7f0800b0;
		public static final int send_feedback = 0x7f080127;
		public static final int thank_feedback = 0x7f08012b;
		public static final int email = 0x7f0800ae;
	}

	public static final class style {
		public static final int GreenDroid = 0x7f0a00d3;
		public static final int GreenDroid_Animation = 0x7f0a00d4;
		public static final int GreenDroid_Animation_PopDown = 0x7f0a00d5;
		public static final int GreenDroid_Animation_PopDown_Center = 0x7f0a00d6;
		public static final int GreenDroid_Animation_PopDown_Left = 0x7f0a00d7;
		public static final int GreenDroid_Animation_PopDown_Right = 0x7f0a00d8;
		public static final int GreenDroid_Animation_PopUp = 0x7f0a00d9;
		public static final int GreenDroid_Animation_PopUp_Center = 0x7f0a00da;
		public static final int GreenDroid_Animation_PopUp_Left = 0x7f0a00db;
		public static final int GreenDroid_Animation_PopUp_Right = 0x7f0a00dc;
		public static final int GreenDroid_Widget = 0x7f0a00dd;
		public static final int GreenDroid_Widget_ActionBar = 0x7f0a00de;
		public static final int GreenDroid_Widget_ActionBar_Dashboard = 0x7f0a00df;
		public static final int GreenDroid_Widget_ActionBar_Empty = 0x7f0a00e0;
		public static final int GreenDroid_Widget_ActionBar_Item = 0x7f0a00e1;
		public static final int GreenDroid_Widget_ActionBar_Title = 0x7f0a00e2;
		public static final int GreenDroid_Widget_ItemView = 0x7f0a00e3;
		public static final int GreenDroid_Widget_ItemView_DescriptionItemView = 0x7f0a00e4;
		public static final int GreenDroid_Widget_ItemView_DrawableItemView = 0x7f0a00e5;
		public static final int GreenDroid_Widget_ItemView_DrawableItemView_Drawable = 0x7f0a00e6;
		public static final int GreenDroid_Widget_ItemView_DrawableItemView_Text = 0x7f0a00e7;
		public static final int GreenDroid_Widget_ItemView_LongTextItemView = 0x7f0a00e8;
		public static final int GreenDroid_Widget_ItemView_ProgressItemView = 0x7f0a00e9;
		public static final int GreenDroid_Widget_ItemView_ProgressItemView_ProgressBar = 0x7f0a00ea;
		public static final int GreenDroid_Widget_ItemView_ProgressItemView_Text = 0x7f0a00eb;
		public static final int GreenDroid_Widget_ItemView_SeparatorItemView = 0x7f0a00ec;
		public static final int GreenDroid_Widget_ItemView_SubtextItemView = 0x7f0a00ed;
		public static final int GreenDroid_Widget_ItemView_SubtextItemView_Subtext = 0x7f0a00ee;
		public static final int GreenDroid_Widget_ItemView_SubtextItemView_Text = 0x7f0a00ef;
		public static final int GreenDroid_Widget_ItemView_SubtitleItemView = 0x7f0a00f0;
		public static final int GreenDroid_Widget_ItemView_SubtitleItemView_Subtitle = 0x7f0a00f1;
		public static final int GreenDroid_Widget_ItemView_SubtitleItemView_Text = 0x7f0a00f2;
		public static final int GreenDroid_Widget_ItemView_TextItemView = 0x7f0a00f3;
		public static final int GreenDroid_Widget_ItemView_ThumbnailItemView = 0x7f0a00f4;
		public static final int GreenDroid_Widget_ItemView_ThumbnailItemView_Subtitle = 0x7f0a00f5;
		public static final int GreenDroid_Widget_ItemView_ThumbnailItemView_Text = 0x7f0a00f6;
		public static final int GreenDroid_Widget_ItemView_ThumbnailItemView_Thumbnail = 0x7f0a00f7;
		public static final int GreenDroid_Widget_PageIndicator = 0x7f0a00f8;
		public static final int GreenDroid_Widget_QuickAction = 0x7f0a00f9;
		public static final int GreenDroid_Widget_QuickAction_Bar = 0x7f0a00fa;
		public static final int GreenDroid_Widget_QuickAction_Bar_Item = 0x7f0a00fb;
		public static final int GreenDroid_Widget_QuickAction_Grid = 0x7f0a0001;
		public static final int GreenDroid_Widget_QuickAction_Grid_Item = 0x7f0a00fc;
		public static final int GreenDroid_Widget_QuickAction_Item = 0x7f0a00fd;
		public static final int GreenDroid_Widget_SegmentedBar = 0x7f0a00fe;
		public static final int GreenDroid_Widget_SegmentedHost = 0x7f0a00ff;
		public static final int GreenDroid_Widget_TabIndicator = 0x7f0a0100;
		public static final int TextAppearance = 0x7f0a010f;
		public static final int TextAppearance_Large = 0x7f0a013f;
		public static final int TextAppearance_Medium = 0x7f0a0140;
		public static final int TextAppearance_Separator = 0x7f0a0141;
		public static final int TextAppearance_Small = 0x7f0a0142;
		public static final int TextAppearance_TabIndicator = 0x7f0a0143;
		public static final int Theme_GreenDroid = 0x7f0a0155;
		public static final int Theme_GreenDroid_Light = 0x7f0a0156;
		public static final int Theme_GreenDroid_Light_NoTitleBar = 0x7f0a0157;
		public static final int Theme_GreenDroid_NoTitleBar = 0x7f0a0158;
	}

	public static final class styleable {
		public static final int[] ActionBar = { 0x7f010041, 0x7f010043, 0x7f010044, 0x7f010045, 0x7f010046,
				0x7f010047, 0x7f010048, 0x7f010049, 0x7f01004a, 0x7f01004b, 0x7f01004c, 0x7f01004d, 0x7f01004e,
				0x7f01004f, 0x7f010050, 0x7f010051, 0x7f010052, 0x7f010053, 0x7f010054, 0x7f010055, 0x7f010056,
				0x7f010057, 0x7f010058, 0x7f010059, 0x7f01005a, 0x7f01005b, 0x7f01005c, 0x7f01005d, 0x7f01005e,
				0x7f01005f, 0x7f010060, 0x7f010061, 0x7f01009e, 0x7f01012c, 0x7f01012d };
		public static final int ActionBar_height = 0;
		public static final int ActionBar_title = 1;
		public static final int ActionBar_gdtitle = 2;
		public static final int ActionBar_type = 3;
		public static final int ActionBar_homeDrawable = 4;
		public static final int ActionBar_maxItems = 5;
		public static final int ActionBar_navigationMode = 6;
		public static final int ActionBar_displayOptions = 7;
		public static final int ActionBar_subtitle = 8;
		public static final int ActionBar_titleTextStyle = 9;
		public static final int ActionBar_subtitleTextStyle = 10;
		public static final int ActionBar_icon = 11;
		public static final int ActionBar_logo = 12;
		public static final int ActionBar_divider = 13;
		public static final int ActionBar_background = 14;
		public static final int ActionBar_backgroundStacked = 15;
		public static final int ActionBar_backgroundSplit = 16;
		public static final int ActionBar_customNavigationLayout = 17;
		public static final int ActionBar_homeLayout = 18;
		public static final int ActionBar_progressBarStyle = 19;
		public static final int ActionBar_indeterminateProgressStyle = 20;
		public static final int ActionBar_progressBarPadding = 21;
		public static final int ActionBar_itemPadding = 22;
		public static final int ActionBar_hideOnContentScroll = 23;
		public static final int ActionBar_contentInsetStart = 24;
		public static final int ActionBar_contentInsetEnd = 25;
		public static final int ActionBar_contentInsetLeft = 26;
		public static final int ActionBar_contentInsetRight = 27;
		public static final int ActionBar_contentInsetStartWithNavigation = 28;
		public static final int ActionBar_contentInsetEndWithActions = 29;
		public static final int ActionBar_elevation = 30;
		public static final int ActionBar_popupTheme = 31;
		public static final int ActionBar_homeAsUpIndicator = 32;
		public static final int ActionBar_dividerDrawable = 33;
		public static final int ActionBar_dividerWidth = 34;

		public static final int[] AsyncImageView = { 0x7f0100e0, 0x7f0100e1, 0x7f0100e2 };
		public static final int AsyncImageView_defaultSrc = 0;
		public static final int AsyncImageView_url = 1;
		public static final int AsyncImageView_inDensity = 2;

		public static final int[] DescriptionItem = {};

		public static final int[] DrawableItem = { 0x7f0100f3 };
		public static final int DrawableItem_drawable = 0;

		public static final int[] Item = { 0x7f0100fc };
		public static final int Item_enabled = 0;

		public static final int[] LongTextItem = {};

		public static final int[] PageIndicator = { 0x7f010109, 0x7f01010a, 0x7f01010b, 0x7f01010c, 0x7f01010d,
				0x7f01010e };
		public static final int PageIndicator_dotCount = 0;
		public static final int PageIndicator_activeDot = 1;
		public static final int PageIndicator_dotDrawable = 2;
		public static final int PageIndicator_dotSpacing = 3;
		public static final int PageIndicator_gravity = 4;
		public static final int PageIndicator_dotType = 5;

		public static final int[] ProgressItem = { 0x7f01011b };
		public static final int ProgressItem_isInProgress = 0;

		public static final int[] SegmentedBar = { 0x7f01012c, 0x7f01012d };
		public static final int SegmentedBar_dividerDrawable = 0;
		public static final int SegmentedBar_dividerWidth = 1;

		public static final int[] SegmentedHost = { 0x7f01012e, 0x7f01012f };
		public static final int SegmentedHost_segmentedBar = 0;
		public static final int SegmentedHost_segmentedContentView = 1;

		public static final int[] SeparatorItem = {};

		public static final int[] SubtextItem = { 0x7f010133 };
		public static final int SubtextItem_subtext = 0;

		public static final int[] SubtitleItem = { 0x7f010134 };
		public static final int SubtitleItem_gdsubtitle = 0;

		public static final int[] TextItem = { 0x7f010140 };
		public static final int TextItem_text = 0;

		public static final int[] ThumbnailItem = { 0x7f010141, 0x7f010142 };
		public static final int ThumbnailItem_thumbnail = 0;
		public static final int ThumbnailItem_thumbnailURL = 1;
	}

}
