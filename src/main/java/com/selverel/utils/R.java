package com.selverel.utils;

public  final class R {
    public static final class string {
        public static final int adjust_oval = 2131230842;
        public static final int adjust_points = 2131230843;
        public static final int adjust_points_tip_1 = 2131230844;
        public static final int adjust_points_tip_2 = 2131230845;
        public static final int after = 2131230847;
        public static final int album = 2131230848;
        public static final int align_face = 2131230849;
        public static final int all = 2131230850;
        public static final int app_name = 2131230851;
        public static final int apple = 2131230852;
        public static final int applying_makeup = 2131230853;
        public static final int before = 2131230854;
        public static final int blush = 2131230855;
        public static final int bottom = 2131230856;
        public static final int camera = 2131230857;
        public static final int cancel = 2131230858;
        public static final int change_language = 2131230859;
        public static final int clear = 2131230860;
        public static final int compare = 2131230861;
        public static final int contact_you = 2131230862;
        public static final int crease = 2131230863;
        public static final int default_models = 2131230870;
        public static final int definition = 2131230871;

		public static final int dialog_exit_app_message = 2131230872;
		public static final int dialog_exit_app_no = 2131230873;
		public static final int dialog_exit_app_yes = 2131230874;
		
		public static final int dialog_rate_title = 2131230882;
		public static final int dialog_rate_message = 2131230879;
		public static final int dialog_rate_now = 2131230881;
		public static final int dialog_rate_later = 2131230878;
		public static final int dialog_rate_never = 2131230880;
		
		public static final int loading = 2131230928;

		public static final int select_picture = 2131231014;
		public static final int saved_to_disk = 2131231011;

        public static final int email = 2131230894;
        public static final int eyes = 2131230895;
        public static final int face = 2131230896;
        public static final int fantasy = 2131230898;
        public static final int feedback_for = 2131230899;
        public static final int feedback_or_suggestions = 2131230900;
        public static final int finalize = 2131230901;
        public static final int finish_adjusting = 2131230902;
        public static final int finish_aligning = 2131230903;
        public static final int finish_aligning_face = 2131230904;
        public static final int finish_aligning_points = 2131230905;
        public static final int foundation = 2131230906;
        public static final int glamour = 2131230909;
        public static final int glitter = 2131230910;
        public static final int gloss = 2131230911;
        public static final int has_crashed = 2131230916;
        public static final int highlight = 2131230917;
        public static final int image_posted_to_facebook = 2131230918;
        public static final int image_resized_msg = 2131230919;
        public static final int intensity = 2131230920;
        public static final int internet_error = 2131230921;
        public static final int later = 2131230922;
        public static final int lid = 2131230923;
        public static final int liner = 2131230924;
        public static final int lip_liner = 2131230925;
        public static final int lips = 2131230926;
        public static final int lipstick = 2131230927;
        public static final int lower_blush = 2131230929;
        public static final int makeup_error = 2131230930;
        public static final int mascara = 2131230931;
        public static final int mouth_closed = 2131230942;
        public static final int natural = 2131230987;
        public static final int newText = 2131230988;
        public static final int new_photo = 2131230989;
        public static final int no = 2131230990;
        public static final int no_albums = 2131230991;
        public static final int no_internet = 2131230992;
        public static final int no_makeup = 2131230993;
        public static final int no_products_selected = 2131230994;
        public static final int no_profile_pics = 2131230995;
        public static final int ok = 2131230996;
        public static final int on_android = 2131230997;
        public static final int outer = 2131230998;
        public static final int pick_a_friend = 2131230999;
        public static final int pick_a_language = 2131231000;
        public static final int picture_error = 2131231001;
        public static final int please_adjust_points = 2131231002;
        public static final int please_align_face = 2131231003;
        public static final int private_models = 2131231004;
        public static final int products = 2131231005;
        public static final int products_used = 2131231006;
        public static final int rotate_90 = 2131231007;
        public static final int save = 2131231008;
        public static final int save_priv_model_question = 2131231009;
        public static final int save_private_model = 2131231010;
        public static final int select = 2131231012;
        public static final int select_new_photo_question = 2131231013;
        public static final int send_feedback = 2131231015;
        public static final int send_mail = 2131231016;
        public static final int shadow = 2131231017;
        public static final int take_picture_fail = 2131231018;
        public static final int thank_feedback = 2131231019;
        public static final int top = 2131231021;
        public static final int upper_blush = 2131231022;
        public static final int use_model_photo = 2131231023;
        public static final int warning = 2131231024;
        public static final int yes = 2131231025;
	}
	public static final class id {
		public static final int data = 2131558404;
	}
}
