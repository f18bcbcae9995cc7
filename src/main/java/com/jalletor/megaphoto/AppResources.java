/*
 * Maps resource names to int values, grouped by kind into nested holder classes that callers read
 * as AppResources.kind.name, for example AppResources.drawable.zoom. Every field is a public
 * static int without final, so none is a compile-time constant and any code can reassign one at
 * run time. Each holder draws its values from its own numeric range, and these ranges do not
 * overlap. Inside every holder the values rise in declaration order, so no two fields anywhere in
 * the table share a value. The outer class and every holder have only a private constructor and
 * static fields, so all access is static.
 */
package com.jalletor.megaphoto;

/**
 * Because the fields below lack final, Java does not fold their values into calling code. Every
 * read goes to the field itself, so a reassignment made at run time is seen by all later reads in
 * any class.
 */
public final class AppResources {

	private AppResources() {}

	/**
	 * Six values in three name pairs, each XValues field directly followed by its XValuesToShow
	 * partner. For example, AspectRatioValues is 2130903040 and AspectRatioValuesToShow is
	 * 2130903041, so each partner is its base plus one.
	 */
	public static final class array {
		private array() {}

		/**
		 * The pairs sit back to back with no gaps, 2130903040 through 2130903045, in the order
		 * AspectRatio, Soundtrack, Timer.
		 */
		public static int AspectRatioValues = 2130903040;
		public static int AspectRatioValuesToShow = 2130903041;
		public static int SoundtrackValues = 2130903042;
		public static int SoundtrackValuesToShow = 2130903043;
		public static int TimerValues = 2130903044;
		public static int TimerValuesToShow = 2130903045;
	}

	/**
	 * Color values rise with declaration order but are not contiguous. For example,
	 * add_btn_pressed_stroke is 2131099687 and the next field, black, is 2131099694, so a
	 * neighbour's value cannot be found by adding one.
	 */
	public static final class color {
		private color() {}

		/**
		 * The twelve add_btn_* entries that follow run contiguously from 2131099676 to 2131099687,
		 * and actionbar_background directly precedes them at 2131099675.
		 */
		public static int actionbar_background = 2131099675;
		public static int add_btn_disabled_fill = 2131099676;
		public static int add_btn_disabled_focused_fill = 2131099677;
		public static int add_btn_disabled_focused_stroke = 2131099678;
		public static int add_btn_disabled_stroke = 2131099679;
		public static int add_btn_disabled_text = 2131099680;
		public static int add_btn_focused_fill = 2131099681;
		public static int add_btn_focused_stroke = 2131099682;
		public static int add_btn_normal_fill = 2131099683;
		public static int add_btn_normal_stroke = 2131099684;
		public static int add_btn_normal_text = 2131099685;
		public static int add_btn_pressed_fill = 2131099686;
		public static int add_btn_pressed_stroke = 2131099687;
		public static int black = 2131099694;
		public static int black_overlay = 2131099695;
		/**
		 * The four delete_btn_* colors are contiguous, 2131099730 to 2131099733, in the order
		 * normal fill, normal stroke, pressed fill, pressed stroke.
		 */
		public static int delete_btn_normal_fill = 2131099730;
		public static int delete_btn_normal_stroke = 2131099731;
		public static int delete_btn_pressed_fill = 2131099732;
		public static int delete_btn_pressed_stroke = 2131099733;
		/**
		 * From here to the end of the holder, each value is more than one above the last:
		 * 2131099738, 2131099745, 2131099765, 2131099772, 2131099795. The only exception is
		 * window_background, which is white plus one.
		 */
		public static int directionsGray = 2131099738;
		public static int light_gray = 2131099745;
		public static int primary_text = 2131099765;
		public static int secondary_text = 2131099772;
		public static int white = 2131099795;
		public static int window_background = 2131099796;
	}

	/**
	 * Ten dimen values in three contiguous runs plus one lone value: the two activity margins
	 * (2131165265, 2131165266), the four btn_* sizes (2131165269 to 2131165272),
	 * container_padding, and the three text sizes (2131165322 to 2131165324).
	 */
	public static final class dimen {
		private dimen() {}

		/**
		 * The margins hold values from the table's numbering, not sizes. Reading
		 * activity_horizontal_margin directly yields 2131165265, not a length.
		 */
		public static int activity_horizontal_margin = 2131165265;
		public static int activity_vertical_margin = 2131165266;
		public static int btn_corner_radius = 2131165269;
		public static int btn_dash_gap = 2131165270;
		public static int btn_dash_width = 2131165271;
		public static int btn_stroke_width = 2131165272;
		public static int container_padding = 2131165280;
		public static int text_size_large = 2131165322;
		public static int text_size_medium = 2131165323;
		public static int text_size_small = 2131165324;
	}

	/**
	 * Drawable values rise from 2131230799 to 2131230951 with several gaps, for example from
	 * 2131230821 to 2131230831 between brightness and cameraswap.
	 */
	public static final class drawable {
		private drawable() {}

		/**
		 * The five add_btn_* states are contiguous, 2131230799 to 2131230803.
		 * add_button_background and add_button_text follow at 2131230804 and 2131230805.
		 */
		public static int add_btn_disabled = 2131230799;
		public static int add_btn_disabled_focused = 2131230800;
		public static int add_btn_focused = 2131230801;
		public static int add_btn_normal = 2131230802;
		public static int add_btn_pressed = 2131230803;
		public static int add_button_background = 2131230804;
		public static int add_button_text = 2131230805;
		/**
		 * The four arrow entries are contiguous in the order down, left, right, up (2131230809 to
		 * 2131230812), not in any clockwise order.
		 */
		public static int arrow_down = 2131230809;
		public static int arrow_left = 2131230810;
		public static int arrow_right = 2131230811;
		public static int arrow_up = 2131230812;
		public static int audio = 2131230813;
		public static int background = 2131230814;
		public static int backgroundcolor = 2131230815;
		public static int backgroundeffect = 2131230816;
		public static int backgroundgradient = 2131230817;
		public static int backgroundimage = 2131230818;
		public static int blur = 2131230819;
		public static int brightness = 2131230820;
		public static int cameraswap = 2131230831;
		public static int circle = 2131230832;
		public static int contrast = 2131230855;
		public static int controlk = 2131230856;
		public static int crop = 2131230857;
		public static int delete_button = 2131230858;
		public static int empty_photo = 2131230859;
		public static int expand = 2131230860;
		public static int exposure = 2131230861;
		public static int fader = 2131230862;
		public static int fader_sel = 2131230863;
		/**
		 * flash01 to flash03 are consecutive, 2131230864 to 2131230866, so each suffix matches its
		 * offset: flash03 is flash01 plus two.
		 */
		public static int flash01 = 2131230864;
		public static int flash02 = 2131230865;
		public static int flash03 = 2131230866;
		public static int fliphoriz = 2131230867;
		public static int flipvert = 2131230868;
		public static int frame = 2131230869;
		public static int frame_new = 2131230870;
		public static int gear = 2131230871;
		public static int glasses = 2131230872;
		public static int header_background = 2131230875;
		public static int highlight = 2131230876;
		/**
		 * hue and hue_sel are adjacent (2131230877, 2131230878), as are fader and fader_sel above
		 * (2131230862, 2131230863). sat_sel, however, sits directly after sat02, not after a plain
		 * sat.
		 */
		public static int hue = 2131230877;
		public static int hue_sel = 2131230878;
		public static int ic_camera = 2131230887;
		public static int ic_delete_btn_normal = 2131230888;
		public static int ic_delete_btn_pressed = 2131230889;
		public static int ic_launcher = 2131230890;
		public static int ic_photo = 2131230891;
		public static int indicator_autocrop = 2131230892;
		public static int layers = 2131230893;
		public static int like = 2131230894;
		public static int menu = 2131230895;
		public static int movie = 2131230896;
		public static int noblur = 2131230898;
		public static int pause = 2131230914;
		public static int photobutton = 2131230915;
		public static int playbutton = 2131230917;
		public static int rabbit = 2131230918;
		public static int rectangle = 2131230919;
		public static int resume = 2131230920;
		public static int rotate90 = 2131230921;
		public static int rotatesmall = 2131230922;
		public static int sat02 = 2131230923;
		public static int sat_sel = 2131230924;
		public static int shadow = 2131230925;
		public static int stack = 2131230926;
		/**
		 * The six stickers_* entries are contiguous, 2131230927 to 2131230932, in the order
		 * beards, glasses, hair, hats, mouth, other.
		 */
		public static int stickers_beards = 2131230927;
		public static int stickers_glasses = 2131230928;
		public static int stickers_hair = 2131230929;
		public static int stickers_hats = 2131230930;
		public static int stickers_mouth = 2131230931;
		public static int stickers_other = 2131230932;
		public static int surface = 2131230933;
		public static int temperature = 2131230934;
		public static int timer = 2131230936;
		public static int timerbutton = 2131230937;
		public static int videobutton = 2131230940;
		public static int vignette = 2131230941;
		/**
		 * zd_btn2 and zd_btn3 are adjacent at 2131230949 and 2131230950, and no zd_btn1 exists in
		 * this holder.
		 */
		public static int zd_btn2 = 2131230949;
		public static int zd_btn3 = 2131230950;
		public static int zoom = 2131230951;
	}

	/**
	 * Since these fields are not constant expressions, they cannot serve as case labels in a
	 * switch statement. Code that dispatches on one of these values has to compare with if or else
	 * chains, or a map, instead.
	 */
	public static final class id {
		private id() {}

		/**
		 * Several names here also appear in other holders as separate fields with different
		 * values. For example, id.action_settings is 2131296319 and string.action_settings is
		 * 2131689500, and id.pause is 2131296511 while drawable.pause is 2131230914. Always
		 * qualify by holder.
		 */
		public static int action = 2131296301;
		public static int action_settings = 2131296319;
		public static int adView = 2131296323;
		public static int add_photo = 2131296327;
		public static int adjustButton = 2131296328;
		public static int adjustView = 2131296329;
		public static int aspectButton = 2131296341;
		public static int audioButton = 2131296343;
		public static int backgroundButton = 2131296348;
		public static int blurButton = 2131296354;
		public static int blurView = 2131296355;
		public static int brightnessSlideBar = 2131296358;
		public static int btnCapture = 2131296365;
		public static int cameraSwapButton = 2131296372;
		public static int centeredView = 2131296377;
		/**
		 * The colorButton1, colorButton2, colorPickerContainer and colorPickerView entries form
		 * one contiguous run, 2131296386 to 2131296389.
		 */
		public static int colorButton1 = 2131296386;
		public static int colorButton2 = 2131296387;
		public static int colorPickerContainer = 2131296388;
		public static int colorPickerView = 2131296389;
		public static int controller = 2131296393;
		public static int cropButton = 2131296395;
		public static int delete_photo = 2131296403;
		public static int directions = 2131296409;
		public static int dontUpgradeButton = 2131296413;
		public static int expandButton = 2131296427;
		public static int favoriteButton = 2131296430;
		public static int ffwd = 2131296431;
		public static int footerView = 2131296436;
		public static int fpsView = 2131296438;
		public static int framesButton = 2131296440;
		public static int galleryButton = 2131296441;
		public static int grid = 2131296445;
		public static int headerView = 2131296450;
		public static int header_text = 2131296451;
		public static int imageButton = 2131296464;
		public static int layerButton = 2131296475;
		/**
		 * mediacontroller_progress and menuButton are adjacent (2131296486, 2131296487). Values
		 * otherwise jump between most neighbours in this part of the holder.
		 */
		public static int mediacontroller_progress = 2131296486;
		public static int menuButton = 2131296487;
		public static int movieButton = 2131296491;
		public static int pageIndicator = 2131296505;
		public static int pause = 2131296511;
		public static int photo = 2131296513;
		public static int recordingTimerView = 2131296520;
		public static int rew = 2131296524;
		public static int rlayout = 2131296528;
		public static int scrollView1 = 2131296535;
		public static int settingsButton = 2131296547;
		public static int slider = 2131296553;
		public static int sliderView = 2131296554;
		public static int stickerButton = 2131296573;
		public static int takePictureButton = 2131296591;
		public static int textView1 = 2131296596;
		/**
		 * time, time_current, timerButton, timerLabel and timerView are contiguous, 2131296597 to
		 * 2131296601.
		 */
		public static int time = 2131296597;
		public static int time_current = 2131296598;
		public static int timerButton = 2131296599;
		public static int timerLabel = 2131296600;
		public static int timerView = 2131296601;
		public static int toast_text = 2131296605;
		public static int toolbar = 2131296607;
		/**
		 * The three upgrade* entries are contiguous (2131296617 to 2131296619), followed after one
		 * skipped value by use_camera and use_camera_group.
		 */
		public static int upgradeButton = 2131296617;
		public static int upgradeText = 2131296618;
		public static int upgradeView = 2131296619;
		public static int use_camera = 2131296621;
		public static int use_camera_group = 2131296622;
		public static int viewPager1 = 2131296623;
		/**
		 * The three vignette* entries close the holder as a contiguous run, 2131296629 to
		 * 2131296631.
		 */
		public static int vignetteButton = 2131296629;
		public static int vignetteSlider = 2131296630;
		public static int vignetteSliderView = 2131296631;
	}

	/**
	 * The only field, grid_columns, holds 2131361802, a value in the same numbering as the other
	 * holders. Reading it directly as a column count gives that large number.
	 */
	public static final class integer {
		private integer() {}

		public static int grid_columns = 2131361802;
	}

	/**
	 * Ten layout values with gaps, for example activity_credits at 2131492894 and activity_main at
	 * 2131492896. The three item_* entries are contiguous, 2131492909 to 2131492911.
	 */
	public static final class layout {
		private layout() {}

		public static int activity_audio_testing = 2131492892;
		public static int activity_audioplay = 2131492893;
		public static int activity_credits = 2131492894;
		public static int activity_main = 2131492896;
		public static int activity_picker = 2131492897;
		public static int custom_toast = 2131492904;
		public static int item_button = 2131492909;
		public static int item_dialog_action = 2131492910;
		public static int item_photo = 2131492911;
		public static int view_controller = 2131492934;
	}

	/**
	 * A single entry, credits, at 2131558400. string.credits is a different field with value
	 * 2131689569.
	 */
	public static final class menu {
		private menu() {}

		public static int credits = 2131558400;
	}

	/**
	 * Raw values run from 2131623936 to 2131624490: 555 possible values for 554 fields. Exactly
	 * one value, 2131624168, between jester_hat_thumb_rgb and liberty, is unused, so every other
	 * field is its predecessor plus one.
	 */
	public static final class raw {
		private raw() {}

		public static int addimage100 = 2131623936;
		public static int americangothic = 2131623937;
		public static int americangothicalpha = 2131623938;
		public static int americangothicmouthalpha = 2131623939;
		public static int americangothicthumb = 2131623940;
		public static int animated_star_image_0151 = 2131623941;
		public static int arrowrightborder = 2131623942;
		/**
		 * The six ascii_atlas* entries and ascii_rev_atlas are contiguous, 2131623943 to
		 * 2131623948.
		 */
		public static int ascii_atlas = 2131623943;
		public static int ascii_atlas_64 = 2131623944;
		public static int ascii_atlas_apple = 2131623945;
		public static int ascii_atlas_color = 2131623946;
		public static int ascii_atlas_pet = 2131623947;
		public static int ascii_rev_atlas = 2131623948;
		/**
		 * Each sticker name here has four entries in the fixed order alpha, rgb, thumb_alpha,
		 * thumb_rgb with consecutive values. For example, baby_hat_alpha is 2131623949 and
		 * baby_hat_thumb_rgb is 2131623952, so thumb_rgb is always its alpha plus three within
		 * such a group.
		 */
		public static int baby_hat_alpha = 2131623949;
		public static int baby_hat_rgb = 2131623950;
		public static int baby_hat_thumb_alpha = 2131623951;
		public static int baby_hat_thumb_rgb = 2131623952;
		public static int baby_teeth_alpha = 2131623953;
		public static int baby_teeth_rgb = 2131623954;
		public static int baby_teeth_thumb_alpha = 2131623955;
		public static int baby_teeth_thumb_rgb = 2131623956;
		/**
		 * This group uses a different suffix pattern, alpha, mouthalpha, rgb, rgbthumb (2131623957
		 * to 2131623960), so the four-part offsets of the *_alpha/_rgb groups do not apply.
		 */
		public static int babyalpha = 2131623957;
		public static int babymouthalpha = 2131623958;
		public static int babyrgb = 2131623959;
		public static int babyrgbthumb = 2131623960;
		public static int bayer = 2131623961;
		/**
		 * beard1 to beard7 are consecutive, 2131623962 to 2131623968. beardN equals 2131623961
		 * plus N, so beard4 is 2131623965.
		 */
		public static int beard1 = 2131623962;
		public static int beard2 = 2131623963;
		public static int beard3 = 2131623964;
		public static int beard4 = 2131623965;
		public static int beard5 = 2131623966;
		public static int beard6 = 2131623967;
		public static int beard7 = 2131623968;
		public static int beep8 = 2131623969;
		public static int beret1_alpha = 2131623970;
		public static int beret1_rgb = 2131623971;
		public static int beret1_thumb_alpha = 2131623972;
		public static int beret1_thumb_rgb = 2131623973;
		public static int beret2_alpha = 2131623974;
		public static int beret2_rgb = 2131623975;
		public static int beret2_thumb_alpha = 2131623976;
		public static int beret2_thumb_rgb = 2131623977;
		public static int blonde_wig1_alpha = 2131623978;
		public static int blonde_wig1_rgb = 2131623979;
		public static int blonde_wig1_thumb_alpha = 2131623980;
		public static int blonde_wig1_thumb_rgb = 2131623981;
		public static int blonde_wig2_alpha = 2131623982;
		public static int blonde_wig2_rgb = 2131623983;
		public static int blonde_wig2_thumb_alpha = 2131623984;
		public static int blonde_wig2_thumb_rgb = 2131623985;
		public static int bow_tie_alpha = 2131623986;
		public static int bow_tie_rgb = 2131623987;
		public static int bow_tie_thumb_alpha = 2131623988;
		public static int bow_tie_thumb_rgb = 2131623989;
		public static int bowler_hat_alpha = 2131623990;
		public static int bowler_hat_rgb = 2131623991;
		public static int bowler_hat_thumb_alpha = 2131623992;
		public static int bowler_hat_thumb_rgb = 2131623993;
		public static int bucktooth_alpha = 2131623994;
		public static int bucktooth_rgb = 2131623995;
		public static int bucktooth_thumb_alpha = 2131623996;
		public static int bucktooth_thumb_rgb = 2131623997;
		public static int canstockphoto13946845 = 2131623998;
		public static int canstockphoto14581761 = 2131623999;
		public static int canstockphoto15405374 = 2131624000;
		public static int canstockphoto15720382 = 2131624001;
		public static int canstockphoto21540785 = 2131624002;
		public static int canstockphoto21540802 = 2131624003;
		public static int canstockphoto21597808 = 2131624004;
		public static int canstockphoto22001680 = 2131624005;
		public static int canstockphoto22028672 = 2131624006;
		public static int canstockphoto22286671 = 2131624007;
		public static int canstockphoto22310781 = 2131624008;
		public static int canstockphoto22444808 = 2131624009;
		public static int canstockphoto22462072 = 2131624010;
		public static int canstockphoto23002298 = 2131624011;
		public static int canstockphoto2674038 = 2131624012;
		public static int canstockphoto2834188 = 2131624013;
		public static int canstockphoto9916946 = 2131624014;
		public static int canvas = 2131624015;
		public static int canvas2 = 2131624016;
		public static int captains_hat_alpha = 2131624017;
		public static int captains_hat_rgb = 2131624018;
		public static int captains_hat_thumb_alpha = 2131624019;
		public static int captains_hat_thumb_rgb = 2131624020;
		public static int cat_ear_alpha = 2131624021;
		public static int cat_ear_rgb = 2131624022;
		public static int cat_ear_thumb_alpha = 2131624023;
		public static int cat_ear_thumb_rgb = 2131624024;
		public static int cat_eye_alpha = 2131624025;
		public static int cat_eye_rgb = 2131624026;
		public static int cat_eye_thumb_alpha = 2131624027;
		public static int cat_eye_thumb_rgb = 2131624028;
		public static int cat_mouth_alpha = 2131624029;
		public static int cat_mouth_rgb = 2131624030;
		public static int cat_mouth_thumb_alpha = 2131624031;
		public static int cat_mouth_thumb_rgb = 2131624032;
		public static int charcoal = 2131624033;
		/**
		 * chealpha (2131624034) and chergb (2131624043) are nine apart because the chef hat
		 * entries sort between them. Related names are not always adjacent.
		 */
		public static int chealpha = 2131624034;
		public static int chef_hat_alpha = 2131624035;
		public static int chef_hat_rgb = 2131624036;
		public static int chef_hat_thumb_alpha = 2131624037;
		public static int chef_hat_thumb_rgb = 2131624038;
		public static int chefs_hat2_alpha = 2131624039;
		public static int chefs_hat2_rgb = 2131624040;
		public static int chefs_hat2_thumb_alpha = 2131624041;
		public static int chefs_hat2_thumb_rgb = 2131624042;
		public static int chergb = 2131624043;
		public static int chergbthumb = 2131624044;
		public static int close_button = 2131624045;
		public static int clown = 2131624046;
		public static int convict = 2131624047;
		public static int convictalpha = 2131624048;
		public static int convictthumb = 2131624049;
		public static int cowboy_hat2_alpha = 2131624050;
		public static int cowboy_hat2_rgb = 2131624051;
		public static int cowboy_hat2_thumb_alpha = 2131624052;
		public static int cowboy_hat2_thumb_rgb = 2131624053;
		public static int cowboy_scarf_alpha = 2131624054;
		public static int cowboy_scarf_rgb = 2131624055;
		public static int cowboy_scarf_thumb_alpha = 2131624056;
		public static int cowboy_scarf_thumb_rgb = 2131624057;
		public static int crosshatch = 2131624058;
		public static int crown1_alpha = 2131624059;
		public static int crown1_rgb = 2131624060;
		public static int crown1_thumb_alpha = 2131624061;
		public static int crown1_thumb_rgb = 2131624062;
		/**
		 * crown3 and crown4 follow crown1, but the plain crown_* group comes after crown4
		 * (2131624071 to 2131624074), because the underscore sorts after the digits.
		 */
		public static int crown3_alpha = 2131624063;
		public static int crown3_rgb = 2131624064;
		public static int crown3_thumb_alpha = 2131624065;
		public static int crown3_thumb_rgb = 2131624066;
		public static int crown4_alpha = 2131624067;
		public static int crown4_rgb = 2131624068;
		public static int crown4_thumb_alpha = 2131624069;
		public static int crown4_thumb_rgb = 2131624070;
		public static int crown_alpha = 2131624071;
		public static int crown_rgb = 2131624072;
		public static int crown_thumb_alpha = 2131624073;
		public static int crown_thumb_rgb = 2131624074;
		public static int diamond = 2131624075;
		public static int diamond256 = 2131624076;
		public static int dog_nose_alpha = 2131624077;
		public static int dog_nose_rgb = 2131624078;
		public static int dog_nose_thumb_alpha = 2131624079;
		public static int dog_nose_thumb_rgb = 2131624080;
		public static int dogalpha = 2131624081;
		public static int dogrgb = 2131624082;
		public static int dogrgbthumb = 2131624083;
		public static int dollaralpha = 2131624084;
		public static int dollarmouthalpha = 2131624085;
		public static int dollarrgb = 2131624086;
		public static int dollarrgbthumb = 2131624087;
		public static int ducreux = 2131624088;
		public static int ducreuxfacealpha = 2131624089;
		public static int ducreuxmouthalpha = 2131624090;
		public static int ducreuxthumb = 2131624091;
		public static int ear_alpha = 2131624092;
		public static int ear_rgb = 2131624093;
		public static int ear_thumb_alpha = 2131624094;
		public static int ear_thumb_rgb = 2131624095;
		public static int elizabeth = 2131624096;
		public static int elizabethfacealpha = 2131624097;
		public static int elizabethmouthalpha = 2131624098;
		public static int elizabeththumb = 2131624099;
		public static int engraving = 2131624100;
		/**
		 * frame1 through frame8 alternate with their masks, so each frameNmask is frameN plus one.
		 * For example, frame1 is 2131624101 and frame1mask is 2131624102, ending with frame8mask
		 * at 2131624116.
		 */
		public static int frame1 = 2131624101;
		public static int frame1mask = 2131624102;
		public static int frame2 = 2131624103;
		public static int frame2mask = 2131624104;
		public static int frame3 = 2131624105;
		public static int frame3mask = 2131624106;
		public static int frame4 = 2131624107;
		public static int frame4mask = 2131624108;
		public static int frame5 = 2131624109;
		public static int frame5mask = 2131624110;
		public static int frame6 = 2131624111;
		public static int frame6mask = 2131624112;
		public static int frame7 = 2131624113;
		public static int frame7mask = 2131624114;
		public static int frame8 = 2131624115;
		public static int frame8mask = 2131624116;
		/**
		 * The named frames here pair each image with its thumb at the next value: frameblack
		 * 2131624117 and frameblackthumb 2131624118, through framescrapbookthumb 2131624126.
		 */
		public static int frameblack = 2131624117;
		public static int frameblackthumb = 2131624118;
		public static int framedetailedgrunge = 2131624119;
		public static int framedetailedgrungethumb = 2131624120;
		public static int framefilmstrip = 2131624121;
		public static int framefilmstripthumb = 2131624122;
		public static int frameroundedcorner = 2131624123;
		public static int frameroundedcornerthumb = 2131624124;
		public static int framescrapbook = 2131624125;
		public static int framescrapbookthumb = 2131624126;
		public static int gallery = 2131624127;
		public static int gallerythumb = 2131624128;
		public static int gold_tooth_alpha = 2131624129;
		public static int gold_tooth_rgb = 2131624130;
		public static int gold_tooth_thumb_alpha = 2131624131;
		public static int gold_tooth_thumb_rgb = 2131624132;
		public static int graph = 2131624133;
		public static int grungebackground = 2131624134;
		public static int h8x8a = 2131624135;
		/**
		 * hair1 to hair6 each have a four-entry group. hairN_alpha is 2131624136 plus 4×(N−1), so
		 * hair3_alpha is 2131624144.
		 */
		public static int hair1_alpha = 2131624136;
		public static int hair1_rgb = 2131624137;
		public static int hair1_thumb_alpha = 2131624138;
		public static int hair1_thumb_rgb = 2131624139;
		public static int hair2_alpha = 2131624140;
		public static int hair2_rgb = 2131624141;
		public static int hair2_thumb_alpha = 2131624142;
		public static int hair2_thumb_rgb = 2131624143;
		public static int hair3_alpha = 2131624144;
		public static int hair3_rgb = 2131624145;
		public static int hair3_thumb_alpha = 2131624146;
		public static int hair3_thumb_rgb = 2131624147;
		public static int hair4_alpha = 2131624148;
		public static int hair4_rgb = 2131624149;
		public static int hair4_thumb_alpha = 2131624150;
		public static int hair4_thumb_rgb = 2131624151;
		public static int hair5_alpha = 2131624152;
		public static int hair5_rgb = 2131624153;
		public static int hair5_thumb_alpha = 2131624154;
		public static int hair5_thumb_rgb = 2131624155;
		public static int hair6_alpha = 2131624156;
		public static int hair6_rgb = 2131624157;
		public static int hair6_thumb_alpha = 2131624158;
		public static int hair6_thumb_rgb = 2131624159;
		public static int heart_alpha = 2131624160;
		public static int heart_rgb = 2131624161;
		public static int heart_thumb_alpha = 2131624162;
		public static int heart_thumb_rgb = 2131624163;
		public static int jester_hat_alpha = 2131624164;
		public static int jester_hat_rgb = 2131624165;
		public static int jester_hat_thumb_alpha = 2131624166;
		public static int jester_hat_thumb_rgb = 2131624167;
		public static int liberty = 2131624169;
		public static int libertyalpha = 2131624170;
		public static int libertyfacealpha = 2131624171;
		public static int libertymouthalpha = 2131624172;
		public static int libertythumb = 2131624173;
		public static int linedpaper = 2131624174;
		/**
		 * The nine map8406 to map8416 entries have gaps in their name suffixes but not in their
		 * values, which run 2131624176 to 2131624183.
		 */
		public static int map1977 = 2131624175;
		public static int map8406 = 2131624176;
		public static int map8407 = 2131624177;
		public static int map8410 = 2131624178;
		public static int map8411 = 2131624179;
		public static int map8412 = 2131624180;
		public static int map8414 = 2131624181;
		public static int map8415 = 2131624182;
		public static int map8416 = 2131624183;
		/**
		 * map_0083 to map_0152 skip suffixes such as 0106, 0118 and 0120, yet their values stay
		 * contiguous, 2131624184 to 2131624245. The numeric suffix therefore cannot be turned into
		 * a value by arithmetic.
		 */
		public static int map_0083 = 2131624184;
		public static int map_0084 = 2131624185;
		public static int map_0085 = 2131624186;
		public static int map_0086 = 2131624187;
		public static int map_0087 = 2131624188;
		public static int map_0088 = 2131624189;
		public static int map_0089 = 2131624190;
		public static int map_0090 = 2131624191;
		public static int map_0091 = 2131624192;
		public static int map_0092 = 2131624193;
		public static int map_0093 = 2131624194;
		public static int map_0094 = 2131624195;
		public static int map_0095 = 2131624196;
		public static int map_0096 = 2131624197;
		public static int map_0097 = 2131624198;
		public static int map_0098 = 2131624199;
		public static int map_0099 = 2131624200;
		public static int map_0100 = 2131624201;
		public static int map_0101 = 2131624202;
		public static int map_0102 = 2131624203;
		public static int map_0103 = 2131624204;
		public static int map_0104 = 2131624205;
		public static int map_0105 = 2131624206;
		public static int map_0107 = 2131624207;
		public static int map_0108 = 2131624208;
		public static int map_0109 = 2131624209;
		public static int map_0110 = 2131624210;
		public static int map_0111 = 2131624211;
		public static int map_0112 = 2131624212;
		public static int map_0113 = 2131624213;
		public static int map_0114 = 2131624214;
		public static int map_0115 = 2131624215;
		public static int map_0116 = 2131624216;
		public static int map_0117 = 2131624217;
		public static int map_0119 = 2131624218;
		public static int map_0121 = 2131624219;
		public static int map_0123 = 2131624220;
		public static int map_0127 = 2131624221;
		public static int map_0128 = 2131624222;
		public static int map_0129 = 2131624223;
		public static int map_0130 = 2131624224;
		public static int map_0131 = 2131624225;
		public static int map_0132 = 2131624226;
		public static int map_0133 = 2131624227;
		public static int map_0134 = 2131624228;
		public static int map_0135 = 2131624229;
		public static int map_0136 = 2131624230;
		public static int map_0137 = 2131624231;
		public static int map_0138 = 2131624232;
		public static int map_0139 = 2131624233;
		public static int map_0140 = 2131624234;
		public static int map_0141 = 2131624235;
		public static int map_0142 = 2131624236;
		public static int map_0144 = 2131624237;
		public static int map_0145 = 2131624238;
		public static int map_0146 = 2131624239;
		public static int map_0147 = 2131624240;
		public static int map_0148 = 2131624241;
		public static int map_0149 = 2131624242;
		public static int map_0150 = 2131624243;
		public static int map_0151 = 2131624244;
		public static int map_0152 = 2131624245;
		/**
		 * map_gray_8182 to map_gray_8199 have gap-free suffixes and values. The value is
		 * 2131624246 plus (suffix − 8182), so map_gray_8190 is 2131624254.
		 */
		public static int map_gray_8182 = 2131624246;
		public static int map_gray_8183 = 2131624247;
		public static int map_gray_8184 = 2131624248;
		public static int map_gray_8185 = 2131624249;
		public static int map_gray_8186 = 2131624250;
		public static int map_gray_8187 = 2131624251;
		public static int map_gray_8188 = 2131624252;
		public static int map_gray_8189 = 2131624253;
		public static int map_gray_8190 = 2131624254;
		public static int map_gray_8191 = 2131624255;
		public static int map_gray_8192 = 2131624256;
		public static int map_gray_8193 = 2131624257;
		public static int map_gray_8194 = 2131624258;
		public static int map_gray_8195 = 2131624259;
		public static int map_gray_8196 = 2131624260;
		public static int map_gray_8197 = 2131624261;
		public static int map_gray_8198 = 2131624262;
		public static int map_gray_8199 = 2131624263;
		/**
		 * From mapamaro to mapxpro2 the 48 map* names hold contiguous values, 2131624264 to
		 * 2131624311, in alphabetical order.
		 */
		public static int mapamaro = 2131624264;
		public static int mapamatorka2 = 2131624265;
		public static int mapbrannan = 2131624266;
		public static int mapbrannanps = 2131624267;
		public static int mapcyanotype = 2131624268;
		public static int mapdimjade = 2131624269;
		public static int mapearlybird = 2131624270;
		public static int mapfallen = 2131624271;
		public static int mapgotham = 2131624272;
		public static int maphappy = 2131624273;
		public static int maphardlove = 2131624274;
		public static int maphefe = 2131624275;
		public static int maphudson = 2131624276;
		public static int mapinfection = 2131624277;
		public static int mapinfrared = 2131624278;
		public static int mapinkwell = 2131624279;
		public static int mapinvertedmary = 2131624280;
		public static int mapinvertedmaryblue = 2131624281;
		public static int mapjwcross1 = 2131624282;
		public static int mapjwcross2 = 2131624283;
		public static int mapjwcross3 = 2131624284;
		public static int mapjwcrossai = 2131624285;
		public static int mapjwcrossc41 = 2131624286;
		public static int mapjwcrosscmyk = 2131624287;
		public static int mapjwcrosse6 = 2131624288;
		public static int mapjwcurves = 2131624289;
		public static int mapjwgradient = 2131624290;
		public static int mapkelvin = 2131624291;
		public static int maplithprint = 2131624292;
		public static int maplofi = 2131624293;
		public static int mapmissingmile = 2131624294;
		public static int mapnashville = 2131624295;
		public static int mapoldphoto = 2131624296;
		public static int mappalebright = 2131624297;
		public static int maprise = 2131624298;
		public static int mapsemired = 2131624299;
		public static int mapsepia = 2131624300;
		public static int mapsierra = 2131624301;
		public static int mapsolarize = 2131624302;
		public static int mapspring = 2131624303;
		public static int mapsummer = 2131624304;
		public static int mapsutro = 2131624305;
		public static int mapsutrops = 2131624306;
		public static int maptoaster = 2131624307;
		public static int maptoasterps = 2131624308;
		public static int mapvalencia = 2131624309;
		public static int mapwalden = 2131624310;
		public static int mapxpro2 = 2131624311;
		public static int mask_alpha = 2131624312;
		public static int mask_rgb = 2131624313;
		public static int mask_thumb_alpha = 2131624314;
		public static int mask_thumb_rgb = 2131624315;
		public static int missing_teeth_alpha = 2131624316;
		public static int missing_teeth_rgb = 2131624317;
		public static int missing_teeth_thumb_alpha = 2131624318;
		public static int missing_teeth_thumb_rgb = 2131624319;
		/**
		 * The thirteen model_* entries are contiguous, 2131624320 to 2131624332, in alphabetical
		 * order.
		 */
		public static int model_apple = 2131624320;
		public static int model_car = 2131624321;
		public static int model_diamond = 2131624322;
		public static int model_dodecahedron = 2131624323;
		public static int model_dolphin = 2131624324;
		public static int model_gdodec = 2131624325;
		public static int model_heart = 2131624326;
		public static int model_martini = 2131624327;
		public static int model_pawn = 2131624328;
		public static int model_smstdo = 2131624329;
		public static int model_star = 2131624330;
		public static int model_teapot = 2131624331;
		public static int model_tetrahedron = 2131624332;
		public static int monalisa = 2131624333;
		public static int monalisaalpha = 2131624334;
		public static int monalisaalphathumb = 2131624335;
		public static int monalisamouthalpha = 2131624336;
		public static int monalisathumb = 2131624337;
		/**
		 * moustache1 to moustache8 each form an alpha, rgb, thumb_alpha, thumb_rgb group.
		 * moustacheN_alpha is 2131624338 plus 4×(N−1), so moustache8_thumb_rgb is 2131624369.
		 */
		public static int moustache1_alpha = 2131624338;
		public static int moustache1_rgb = 2131624339;
		public static int moustache1_thumb_alpha = 2131624340;
		public static int moustache1_thumb_rgb = 2131624341;
		public static int moustache2_alpha = 2131624342;
		public static int moustache2_rgb = 2131624343;
		public static int moustache2_thumb_alpha = 2131624344;
		public static int moustache2_thumb_rgb = 2131624345;
		public static int moustache3_alpha = 2131624346;
		public static int moustache3_rgb = 2131624347;
		public static int moustache3_thumb_alpha = 2131624348;
		public static int moustache3_thumb_rgb = 2131624349;
		public static int moustache4_alpha = 2131624350;
		public static int moustache4_rgb = 2131624351;
		public static int moustache4_thumb_alpha = 2131624352;
		public static int moustache4_thumb_rgb = 2131624353;
		public static int moustache5_alpha = 2131624354;
		public static int moustache5_rgb = 2131624355;
		public static int moustache5_thumb_alpha = 2131624356;
		public static int moustache5_thumb_rgb = 2131624357;
		public static int moustache6_alpha = 2131624358;
		public static int moustache6_rgb = 2131624359;
		public static int moustache6_thumb_alpha = 2131624360;
		public static int moustache6_thumb_rgb = 2131624361;
		public static int moustache7_alpha = 2131624362;
		public static int moustache7_rgb = 2131624363;
		public static int moustache7_thumb_alpha = 2131624364;
		public static int moustache7_thumb_rgb = 2131624365;
		public static int moustache8_alpha = 2131624366;
		public static int moustache8_rgb = 2131624367;
		public static int moustache8_thumb_alpha = 2131624368;
		public static int moustache8_thumb_rgb = 2131624369;
		public static int muscleman = 2131624370;
		public static int musclemanalpha = 2131624371;
		public static int musclemanthumb = 2131624372;
		public static int party_hat_alpha = 2131624373;
		public static int party_hat_rgb = 2131624374;
		public static int party_hat_thumb_alpha = 2131624375;
		public static int party_hat_thumb_rgb = 2131624376;
		public static int pencil2 = 2131624377;
		public static int pirate_hat_alpha = 2131624378;
		public static int pirate_hat_rgb = 2131624379;
		public static int pirate_hat_thumb_alpha = 2131624380;
		public static int pirate_hat_thumb_rgb = 2131624381;
		public static int plainmap = 2131624382;
		public static int purple_hat_alpha = 2131624383;
		public static int purple_hat_rgb = 2131624384;
		public static int purple_hat_thumb_alpha = 2131624385;
		public static int purple_hat_thumb_rgb = 2131624386;
		public static int rainbow = 2131624387;
		public static int rainbow_wig_alpha = 2131624388;
		public static int rainbow_wig_rgb = 2131624389;
		public static int rainbow_wig_thumb_alpha = 2131624390;
		public static int rainbow_wig_thumb_rgb = 2131624391;
		public static int red_hat_alpha = 2131624392;
		public static int red_hat_rgb = 2131624393;
		public static int red_hat_thumb_alpha = 2131624394;
		public static int red_hat_thumb_rgb = 2131624395;
		public static int red_wig_alpha = 2131624396;
		public static int red_wig_rgb = 2131624397;
		public static int red_wig_thumb_alpha = 2131624398;
		public static int red_wig_thumb_rgb = 2131624399;
		public static int redwhiteblue = 2131624400;
		public static int rgb = 2131624401;
		public static int rgbgradient = 2131624402;
		public static int rosie = 2131624403;
		public static int rosiefacealpha = 2131624404;
		public static int rosiethumb = 2131624405;
		public static int rushmore = 2131624406;
		public static int rushmorealpha = 2131624407;
		public static int rushmoremouthsalpha = 2131624408;
		public static int rushmorethumb = 2131624409;
		public static int santa_hat_alpha = 2131624410;
		public static int santa_hat_rgb = 2131624411;
		public static int santa_hat_thumb_alpha = 2131624412;
		public static int santa_hat_thumb_rgb = 2131624413;
		public static int scream = 2131624414;
		public static int screamfacealpha = 2131624415;
		public static int screammouthalpha = 2131624416;
		public static int screamthumb = 2131624417;
		public static int shutter = 2131624418;
		/**
		 * smile1 to smile3 follow the same four-entry layout, from smile1_alpha 2131624419 to
		 * smile3_thumb_rgb 2131624430.
		 */
		public static int smile1_alpha = 2131624419;
		public static int smile1_rgb = 2131624420;
		public static int smile1_thumb_alpha = 2131624421;
		public static int smile1_thumb_rgb = 2131624422;
		public static int smile2_alpha = 2131624423;
		public static int smile2_rgb = 2131624424;
		public static int smile2_thumb_alpha = 2131624425;
		public static int smile2_thumb_rgb = 2131624426;
		public static int smile3_alpha = 2131624427;
		public static int smile3_rgb = 2131624428;
		public static int smile3_thumb_alpha = 2131624429;
		public static int smile3_thumb_rgb = 2131624430;
		public static int sniper = 2131624431;
		public static int snout_alpha = 2131624432;
		public static int snout_rgb = 2131624433;
		public static int snout_thumb_alpha = 2131624434;
		public static int snout_thumb_rgb = 2131624435;
		public static int sombrero_alpha = 2131624436;
		public static int sombrero_rgb = 2131624437;
		public static int sombrero_thumb_alpha = 2131624438;
		public static int sombrero_thumb_rgb = 2131624439;
		public static int sphinxalpha = 2131624440;
		public static int sphinxmouthalpha = 2131624441;
		public static int sphinxrgb = 2131624442;
		public static int sphinxrgbthumb = 2131624443;
		public static int star_alpha = 2131624444;
		public static int star_rgb = 2131624445;
		public static int star_thumb_alpha = 2131624446;
		public static int star_thumb_rgb = 2131624447;
		public static int test = 2131624448;
		public static int tonalmap1 = 2131624449;
		/**
		 * top_hat2_* (2131624450 to 2131624453) comes before the plain top_hat_* group (2131624454
		 * to 2131624457), because the digit sorts before the underscore. The same holds for
		 * wizard_hat2 and wizard_hat below.
		 */
		public static int top_hat2_alpha = 2131624450;
		public static int top_hat2_rgb = 2131624451;
		public static int top_hat2_thumb_alpha = 2131624452;
		public static int top_hat2_thumb_rgb = 2131624453;
		public static int top_hat_alpha = 2131624454;
		public static int top_hat_rgb = 2131624455;
		public static int top_hat_thumb_alpha = 2131624456;
		public static int top_hat_thumb_rgb = 2131624457;
		public static int tvguy = 2131624458;
		public static int tvguyalpha = 2131624459;
		public static int tvguythumb = 2131624460;
		public static int unclesam = 2131624461;
		public static int unclesamfacealpha = 2131624462;
		public static int unclesammouthalpha = 2131624463;
		public static int unclesamthumb = 2131624464;
		public static int viking_hat_alpha = 2131624465;
		public static int viking_hat_rgb = 2131624466;
		public static int viking_hat_thumb_alpha = 2131624467;
		public static int viking_hat_thumb_rgb = 2131624468;
		public static int watermark = 2131624469;
		public static int white512 = 2131624470;
		public static int winter_hat_alpha = 2131624471;
		public static int winter_hat_rgb = 2131624472;
		public static int winter_hat_thumb_alpha = 2131624473;
		public static int winter_hat_thumb_rgb = 2131624474;
		public static int wizard_hat2_alpha = 2131624475;
		public static int wizard_hat2_rgb = 2131624476;
		public static int wizard_hat2_thumb_alpha = 2131624477;
		public static int wizard_hat2_thumb_rgb = 2131624478;
		public static int wizard_hat_alpha = 2131624479;
		public static int wizard_hat_rgb = 2131624480;
		public static int wizard_hat_thumb_alpha = 2131624481;
		public static int wizard_hat_thumb_rgb = 2131624482;
		public static int woodcut = 2131624483;
		public static int wrestler = 2131624484;
		public static int wrestleralpha = 2131624485;
		public static int wrestlerthumb = 2131624486;
		/**
		 * The four x100dollarbill* entries close the holder at 2131624487 to 2131624490, the
		 * largest raw value.
		 */
		public static int x100dollarbill = 2131624487;
		public static int x100dollarbillfacealpha = 2131624488;
		public static int x100dollarbillmouthalpha = 2131624489;
		public static int x100dollarbillthumb = 2131624490;
	}

	/**
	 * String values rise from 2131689500 to 2131689843 with gaps. For example, after brightness at
	 * 2131689524 the next field, camera_is_not_available_, is 2131689532. Use only the named
	 * field, never a computed neighbour.
	 */
	public static final class string {
		private string() {}

		/**
		 * Many string names also exist in other holders with different values: add_photo (id
		 * 2131296327, string 2131689503), crop, gallery, timer and zoom. Each holder's field is
		 * independent.
		 */
		public static int action_settings = 2131689500;
		public static int add_image = 2131689501;
		public static int add_more_images = 2131689502;
		public static int add_photo = 2131689503;
		public static int adjustments = 2131689504;
		public static int always_use_camera = 2131689506;
		public static int app_id = 2131689508;
		public static int app_name = 2131689509;
		public static int app_name_pro = 2131689510;
		public static int apply_effects = 2131689511;
		public static int apply_effects_to_videos = 2131689512;
		/**
		 * The five ar* entries are contiguous, 2131689513 to 2131689517. Their order follows the
		 * text of their names, not any numeric ratio.
		 */
		public static int ar169 = 2131689513;
		public static int ar43 = 2131689514;
		public static int ar46 = 2131689515;
		public static int ar57 = 2131689516;
		public static int ar810 = 2131689517;
		public static int aspect_ratio = 2131689518;
		public static int auto_flash = 2131689519;
		/**
		 * Some names here are cut short or end in underscores exactly as declared. They must be
		 * referenced verbatim, for example tap_and_hold_to_slow_down___drag_to_rota, since a
		 * guessed full spelling will not compile.
		 */
		public static int automatically_taking_new_frames___tap_to_take_frames_manually_ = 2131689520;
		public static int back = 2131689521;
		public static int back_to_effects = 2131689522;
		public static int backgrounds = 2131689523;
		public static int brightness = 2131689524;
		public static int camera_is_not_available_ = 2131689532;
		public static int cancel = 2131689533;
		public static int cant_use_soundtrack = 2131689534;
		public static int category = 2131689535;
		public static int check_out_this_image = 2131689536;
		public static int check_out_this_image_i_made_with__megaphotobooth_ = 2131689537;
		public static int check_out_this_video = 2131689538;
		public static int check_out_this_youtube_video_i_made_with__megaphotobooth_ = 2131689539;
		public static int choose_from_library = 2131689540;
		public static int choose_photo = 2131689541;
		public static int choose_picture_from_library = 2131689542;
		public static int close = 2131689543;
		public static int colors = 2131689544;
		public static int com_crashlytics_android_build_id = 2131689545;
		public static int contrast = 2131689565;
		public static int copying___ = 2131689567;
		public static int create_slideshows = 2131689568;
		public static int credits = 2131689569;
		public static int credits_title = 2131689570;
		public static int crop = 2131689571;
		public static int custom = 2131689572;
		public static int d_seconds = 2131689573;
		public static int delete = 2131689574;
		public static int delete_all = 2131689575;
		public static int delete_all_photos_videos = 2131689576;
		public static int delete_all_photos_videos_ = 2131689577;
		public static int delete_movie = 2131689578;
		public static int delete_photo = 2131689579;
		public static int delete_selected_photos_ = 2131689580;
		public static int delete_this_background_ = 2131689581;
		public static int delete_this_image_ = 2131689582;
		public static int description = 2131689583;
		public static int description_delete_photo = 2131689584;
		public static int description_selected_photo = 2131689585;
		public static int dismiss = 2131689586;
		public static int drag_finger_to_move_dots_ = 2131689587;
		public static int earn_credits = 2131689588;
		public static int earn_x_credits = 2131689589;
		public static int effects = 2131689590;
		public static int empty = 2131689591;
		public static int encoding_video___ = 2131689592;
		public static int entertainment = 2131689593;
		public static int error = 2131689594;
		public static int error_during_recording_ = 2131689595;
		public static int error_uploading_to_facebook_ = 2131689596;
		public static int error_when_deleting_all_photos_videos_ = 2131689597;
		public static int error_when_encoding_video = 2131689598;
		public static int error_when_finishing_recording_ = 2131689599;
		public static int error_when_recording_video = 2131689600;
		public static int error_when_recording_video_ = 2131689601;
		public static int error_when_stopping_recording_ = 2131689602;
		public static int exposure = 2131689603;
		public static int facial_features = 2131689604;
		public static int fade = 2131689605;
		public static int failed = 2131689606;
		public static int failed_to_open_camera_ = 2131689607;
		/**
		 * The three fast_switch_* entries are contiguous, 2131689611 to 2131689613, as are
		 * flash_off and flash_on (2131689615, 2131689616).
		 */
		public static int fast_switch_menu = 2131689611;
		public static int fast_switch_off = 2131689612;
		public static int fast_switch_on = 2131689613;
		public static int favorited = 2131689614;
		public static int flash_off = 2131689615;
		public static int flash_on = 2131689616;
		public static int flip_horizontal = 2131689617;
		public static int flip_vertical = 2131689618;
		public static int for_more_glasses_effects__try_the_nmega_photo_glasses_app_ = 2131689619;
		public static int frames = 2131689620;
		public static int free_preview = 2131689621;
		public static int ga_trackingId = 2131689622;
		public static int gallery = 2131689623;
		public static int gcm_defaultSenderId = 2131689624;
		public static int glasses = 2131689625;
		public static int go_to_facebook = 2131689626;
		public static int go_to_photos = 2131689627;
		public static int google_api_key = 2131689628;
		public static int google_app_id = 2131689629;
		public static int google_crash_reporting_api_key = 2131689630;
		public static int gradients = 2131689631;
		public static int hats = 2131689632;
		public static int hd_video = 2131689633;
		public static int header_hint = 2131689634;
		public static int help = 2131689636;
		public static int high_resolution_photos = 2131689637;
		public static int highlight = 2131689638;
		public static int hue = 2131689639;
		public static int i_made_this_with_mega_photo_booth_for_iphone_ = 2131689640;
		public static int illegal_characters = 2131689641;
		public static int image_cropper_title = 2131689642;
		public static int image_from_library = 2131689643;
		public static int image_picker_title = 2131689644;
		public static int image_video_from_library = 2131689645;
		public static int images = 2131689646;
		public static int information = 2131689647;
		public static int layered_effects = 2131689648;
		public static int like_mega_photo = 2131689649;
		public static int live_camera = 2131689650;
		public static int login = 2131689651;
		public static int login_information = 2131689652;
		public static int logo_on_pictures = 2131689653;
		public static int logo_on_videos = 2131689654;
		public static int make_favorite = 2131689655;
		public static int match_screen = 2131689656;
		public static int match_source = 2131689657;
		public static int max_photo_resolution = 2131689658;
		public static int mega_photo_on_facebook = 2131689659;
		public static int microphone = 2131689662;
		public static int more_free_effects = 2131689663;
		public static int more_images = 2131689664;
		public static int more_info = 2131689665;
		public static int more_options = 2131689666;
		public static int moustaches_beards = 2131689667;
		public static int music = 2131689668;
		public static int music_position = 2131689669;
		public static int need_to_upgrade = 2131689673;
		public static int new_effects_grid = 2131689674;
		public static int no_external_storage_available = 2131689675;
		public static int no_images = 2131689676;
		public static int no_thanks = 2131689678;
		public static int none_sound = 2131689679;
		public static int not_now = 2131689681;
		public static int off = 2131689685;
		public static int ok = 2131689694;
		public static int optional = 2131689696;
		public static int other = 2131689697;
		public static int other_options = 2131689698;
		public static int paused = 2131689699;
		public static int photo = 2131689700;
		public static int photo_album = 2131689701;
		public static int photo_library = 2131689702;
		public static int photo_posted_successfully_ = 2131689703;
		public static int pick_music = 2131689704;
		public static int picture_taking_is_slower = 2131689705;
		public static int please_check_your_app_store_settings_ = 2131689706;
		public static int please_check_your_internet_settings_ = 2131689707;
		public static int please_check_your_twitter_settings_ = 2131689708;
		public static int please_grant_access = 2131689709;
		public static int please_grant_megaphoto_access_to_your_microphone_so_you_can_record_videos_with_sound_ = 2131689710;
		public static int please_grant_megaphoto_access_to_your_photos_so_you_can_filter_them_and_save_photos_to_your_camera_roll_ = 2131689711;
		public static int please_grant_megaphoto_access_to_your_photos_so_you_can_filter_them_and_save_photos_to_your_photo_library_ = 2131689712;
		public static int please_wait___ = 2131689713;
		public static int post_a_photo_or_video_on_facebook_for_more_free_effects_ = 2131689714;
		public static int privacy = 2131689716;
		public static int project_id = 2131689717;
		public static int published_successfully_ = 2131689718;
		public static int rate_this_app = 2131689719;
		public static int recording_error = 2131689720;
		public static int recording_from_videos = 2131689721;
		public static int recording_options = 2131689722;
		public static int remove_logo_ads = 2131689723;
		public static int required = 2131689724;
		public static int resolution = 2131689725;
		public static int restore_pro_upgrade = 2131689726;
		public static int rotate_90_ = 2131689727;
		public static int rotation = 2131689728;
		public static int saturation = 2131689736;
		public static int saving___ = 2131689738;
		public static int select_picture = 2131689741;
		public static int select_tilt_shift = 2131689742;
		public static int shadow = 2131689743;
		public static int share = 2131689744;
		public static int share_on_facebook = 2131689745;
		public static int share_on_youtube = 2131689746;
		public static int show_buttons = 2131689748;
		public static int some_effects_can_display_multiple_images_ = 2131689749;
		public static int soundtrack = 2131689750;
		public static int speed = 2131689751;
		public static int square = 2131689752;
		public static int stickers = 2131689754;
		public static int success = 2131689755;
		/**
		 * These long instruction names are each distinct fields with consecutive values from
		 * 2131689756 upward. A near-duplicate such as use_two_finger_pinch_to_adjust_pixel_siz and
		 * its longer form at 2131689825 are two separate entries.
		 */
		public static int swipe_to_move_images___pinch_to_adjust_i = 2131689756;
		public static int swipe_to_turn_globe___you_can_also_use_t = 2131689757;
		public static int sync_hint = 2131689758;
		public static int sync_start = 2131689759;
		public static int sync_stop = 2131689760;
		public static int tags = 2131689761;
		public static int take_photo = 2131689762;
		public static int take_photos = 2131689763;
		public static int take_picture = 2131689764;
		public static int take_video = 2131689765;
		public static int take_videos = 2131689766;
		public static int tap_a_brightly_colored_object_to_change_its_color___double_tap_to_start_over_ = 2131689767;
		public static int tap_and_drag_to_adjust_face_alignment___use_two_finger_pinch_to_adjust_size_ = 2131689768;
		public static int tap_and_drag_to_move_glass__or_use_two_finger_pinch_to_adjust_panel_size_ = 2131689769;
		public static int tap_and_drag_to_move_slices_ = 2131689770;
		public static int tap_and_drag_to_move_tiles_ = 2131689771;
		public static int tap_and_drag_with_one_or_more_fingers_to_deform_image_ = 2131689772;
		public static int tap_and_hold_to_change_direction_ = 2131689773;
		public static int tap_and_hold_to_slow_down___drag_to_rota = 2131689774;
		public static int tap_here_to_go_left = 2131689775;
		public static int tap_here_to_go_right = 2131689776;
		public static int tap_or_swipe_to_adjust_rainbow_effect_ = 2131689777;
		public static int tap_to_flap_wings_ = 2131689778;
		public static int tap_to_freeze_image_manually___use_two_f = 2131689779;
		public static int tap_to_freeze_part_of_the_image_ = 2131689780;
		public static int tap_to_launch_firework_ = 2131689781;
		public static int tap_to_paint_on_the_image___use_the_bottom_menu_to_switch_colors_ = 2131689782;
		public static int tap_to_rotate_the_piece__or_drag_to_move_it_ = 2131689783;
		public static int tap_to_select_a_background_color_ = 2131689784;
		public static int tap_to_slice_pictures___avoid_x_rays_ = 2131689785;
		public static int tap_up_here_to_fire = 2131689786;
		public static int tap_where_you_want_to_go_ = 2131689787;
		public static int tap_where_you_want_to_shoot_the_bubble_to_get_three_or_more_of_the_same_color_ = 2131689788;
		public static int temperature = 2131689789;
		public static int thank_you = 2131689790;
		public static int thank_you_for_upgrading_ = 2131689791;
		public static int the_camera_roll_is_full_ = 2131689792;
		public static int the_fast_switch_menu_allows_you_to_quickly_select_effects_during_recording__hd_video_may_be_slow_or_unsupported_for_some_effects_ = 2131689793;
		public static int these_options_make_it_easier_to_add_effects_to_existing_videos_ = 2131689794;
		public static int this_app_has_been_denied_access_to_your_camera___please_go_to_the_settings_app_and_select_privacy__then_camera__then_grant_mega_photo_access_ = 2131689795;
		public static int this_app_has_been_denied_access_to_your_microphone___please_check_your_privacy_settings_ = 2131689796;
		public static int this_app_has_been_denied_access_to_your_photos___please_check_your_privacy_settings_ = 2131689797;
		public static int tilt_shift = 2131689798;
		public static int timer = 2131689799;
		public static int timer_off = 2131689800;
		public static int title = 2131689801;
		public static int title_activity_credits = 2131689802;
		public static int title_activity_settings = 2131689803;
		public static int torch = 2131689804;
		public static int transaction_failed = 2131689805;
		public static int tweet = 2131689806;
		public static int unable_to_access_store = 2131689807;
		public static int unable_to_record_audio_ = 2131689808;
		public static int unable_to_save_to_camera_roll_ = 2131689809;
		public static int unable_to_send_email_ = 2131689810;
		public static int unable_to_tweet_ = 2131689811;
		public static int unlisted = 2131689812;
		public static int upgrade_mega_photo_for___d_more_effects_ = 2131689813;
		public static int upgrade_mega_photo_for___d_more_effects___d_more_games__no_banner_ads__no_logo_on_videos__use_multiple_images__n_nonly____ = 2131689814;
		public static int upgrade_not_found_ = 2131689815;
		public static int upgrade_now = 2131689816;
		public static int upgrade_purchased_ = 2131689817;
		public static int upgrade_restored_ = 2131689818;
		public static int upload = 2131689819;
		public static int upload_failed = 2131689820;
		public static int upload_failed__please_try_again_later_ = 2131689821;
		public static int uploading___ = 2131689822;
		public static int use_hardware_codec = 2131689823;
		public static int use_two_finger_pinch_to_adjust_pixel_siz = 2131689824;
		public static int use_two_finger_pinch_to_adjust_pixel_size_ = 2131689825;
		public static int video = 2131689826;
		public static int video_posted_successfully_ = 2131689827;
		public static int video_source = 2131689828;
		public static int videos_not_supported_ = 2131689829;
		public static int vignette = 2131689830;
		public static int voice_change = 2131689831;
		public static int want_to_share_the_link_ = 2131689832;
		public static int wigs = 2131689834;
		public static int you_are_now_logged_out_of_facebook_ = 2131689835;
		public static int you_must_upgrade_to_add_more_than__d_custom_sticker_images_ = 2131689836;
		public static int you_must_upgrade_to_add_more_than__d_favorites_ = 2131689837;
		public static int you_must_upgrade_to_add_more_than_one_background_image_ = 2131689838;
		public static int you_must_upgrade_to_apply_effects_to_videos_from_your_library_ = 2131689839;
		public static int you_must_upgrade_to_use_this_effect_ = 2131689840;
		public static int your_favorite_effects_can_be_found_on_the_far_left_side_of_the_effects_menu_ = 2131689841;
		public static int youtube = 2131689842;
		public static int zoom = 2131689843;
	}

	/**
	 * Six style values. AppTheme at 2131755014 is well apart from the contiguous run
	 * BorderlessButton to FullscreenTheme, 2131755171 to 2131755175.
	 */
	public static final class style {
		private style() {}

		public static int AppTheme = 2131755014;
		public static int BorderlessButton = 2131755171;
		public static int ButtonBar = 2131755172;
		public static int ButtonBarButton = 2131755173;
		public static int CustomActionBar = 2131755174;
		public static int FullscreenTheme = 2131755175;
	}

	/**
	 * Four xml values: global_tracker at 2131886080, then preferences, provider_paths and woof
	 * contiguous from 2131886083 to 2131886085.
	 */
	public static final class xml {
		private xml() {}

		public static int global_tracker = 2131886080;
		public static int preferences = 2131886083;
		public static int provider_paths = 2131886084;
		public static int woof = 2131886085;
	}
}
