package com.bravotec.android_websockets;

public final class R {
    public static final class anim {
        public static int act_slide_in_left=0x7f040000;
        public static int act_slide_in_right=0x7f040001;
        public static int act_slide_out_left=0x7f040002;
        public static int act_slide_out_right=0x7f040003;
        public static int dont_move=0x7f040004;
        public static int fade_in=0x7f040005;
        public static int fade_out=0x7f040006;
        public static int slide_in_bot=0x7f040007;
        public static int slide_in_from_bottom=0x7f040008;
        public static int slide_in_from_top=0x7f040009;
        public static int slide_in_left=0x7f04000a;
        public static int slide_in_right=0x7f04000b;
        public static int slide_out_bot=0x7f04000c;
        public static int slide_out_left=0x7f04000d;
        public static int slide_out_right=0x7f04000e;
        public static int slide_out_to_bottom=0x7f04000f;
        public static int slide_out_to_top=0x7f040010;
    }
    public static final class attr {
        public static int mode=0x7f010000;
        /**  must be IDs of views to be attached to corresponding ViewLayout if any 
*/
        public static int viewAbove=0x7f010001;
        public static int viewBehind=0x7f010002;
        public static int behindOffset=0x7f010003;
        public static int behindWidth=0x7f010004;
        /**  must be a float value between 0.f and 1.f 
*/
        public static int behindScrollScale=0x7f010005;
        public static int touchModeAbove=0x7f010006;
        public static int touchModeBehind=0x7f010007;
        /**  must be resource of drawable 
*/
        public static int shadowDrawable=0x7f010008;
        public static int shadowWidth=0x7f010009;
        /**  must be a float value between 0.f and 1.f, 1.f means the view fades out to black at end
 while offset to behind view, 0.f means does not fade 
*/
        public static int fadeDegree=0x7f01000b;
        /**  must be boolean value, true if enables the fade effect while sliding 
*/
        public static int fadeEnabled=0x7f01000a;
        /**  must be boolean value, true if enables the selector view 
*/
        public static int selectorEnabled=0x7f01000c;
        /**  must be resource id 
*/
        public static int selectorDrawable=0x7f01000d;
        /**
         *          BG of the View that goes inside the PullToRefresh*View
         */
        public static int ptrRefreshableViewBackground=0x7f01000e;

        /**
         *          Background of the text header.
         *          Needs to be a color or drawable value
         */
        public static int ptrHeaderBackground=0x7f01000f;

        /**
         *          Text Color of the text displayed in the header view
         */
        public static int ptrHeaderTextColor=0x7f010010;

        /**
         *          Text Color of the sub header text displayed in the header view
         */
        public static int ptrHeaderSubTextColor=0x7f010011;

        /**
         *          Mode that PullToRefresh should use.
         */
        public static int ptrMode=0x7f010012;

        /**
         *          Whether the Indicator overlay(s) should be used
         */
        public static int ptrShowIndicator=0x7f010013;

        /**
         *          Drawable to use as Loading Indicator. Changes both Header and Footer.
         */
        public static int ptrDrawable=0x7f010014;

        /**
         *          Drawable to use as Loading Indicator in the Header View.
         */
        public static int ptrDrawableStart=0x7f010015;

        /**
         *          Drawable to use as Loading Indicator in the Footer View
         */
        public static int ptrDrawableEnd=0x7f010016;

        /**
         *          Whether Android's built-in Over Scroll should be utilised for Pull-to-Refresh.
         */
        public static int ptrOverScroll=0x7f010017;

        /**
         *          Base text color, typeface, size, and style for Header and Footer Loading Views
         */
        public static int ptrHeaderTextAppearance=0x7f010018;

        /**
         *          Base text color, typeface, size, and style for Header and Footer Loading Views Sub Header
         */
        public static int ptrSubHeaderTextAppearance=0x7f010019;

        /**
         *          Style of Animation that should be used when loading.
         */
        public static int ptrAnimationStyle=0x7f01001a;

        /**
         *          Whether the user can continue to pull when refreshing (or animating)
         */
        public static int ptrScrollingWhileRefreshingEnabled=0x7f01001b;

        public static int ptrListViewExtrasEnabled=0x7f01001c;

        /**
         *          Whether the drawable should be continually rotated as you pull. This only
         *          takes effect when using the 'Rotate' Animation Style.
         */
        public static int ptrRotateDrawableWhilePulling=0x7f01001d;

        public static int ptrAdapterViewBackground=0x7f01001e;

        /**
         *          Drawable to use as the top Drawable.
         */
        public static int ptrDrawableTop=0x7f01001f;

        /**
         *          Drawable to use as the bottom Drawable.
         */
        public static int ptrDrawableBottom=0x7f010020;

        /**
         *          Typeface of the {@link com.bravotec.android_websockets.R.styleable#EVOTextView EVOTextView}, {@link com.bravotec.android_websockets.R.styleable#EVOEditText EVOEditText} or {@link com.bravotec.android_websockets.R.styleable#EVOButton EVOButton}
         */
        public static int typeface=0x7f010021;
    }
    public static final class color {
        public static int account_button=0x7f080019;
        public static int black=0x7f080001;
        public static int black_transparent=0x7f080002;
        public static int blue_1=0x7f080003;
        public static int blue_2=0x7f080004;
        public static int blue_2_transparent=0x7f080005;
        public static int bt_settings_text=0x7f08001a;
        public static int dark_blue=0x7f080015;
        public static int dark_grey=0x7f080007;
        public static int dark_grey_2=0x7f080009;
        public static int dark_grey_3=0x7f08000a;
        public static int dark_grey_4=0x7f08000b;
        public static int dark_grey_5=0x7f08000c;
        public static int dark_grey_6=0x7f08000d;
        public static int dark_light_grey=0x7f080008;
        public static int item_count_background=0x7f080018;
        public static int light_grey=0x7f08000e;
        public static int light_grey_1=0x7f08000f;
        public static int light_grey_2=0x7f080010;
        public static int light_grey_3=0x7f080011;
        public static int light_grey_4=0x7f080012;
        public static int light_grey_5=0x7f080013;
        public static int light_grey_6=0x7f080014;
        public static int loading_logo_blue=0x7f080006;
        public static int picker_header=0x7f080016;
        public static int settings_version_color=0x7f080017;
        public static int triage_button=0x7f08001b;
        public static int twitter_button=0x7f08001c;
        public static int white=0x7f080000;
    }
    public static final class dimen {
        public static int header_footer_left_right_padding=0x7f060003;
        public static int header_footer_top_bottom_padding=0x7f060004;
        public static int indicator_corner_radius=0x7f060001;
        public static int indicator_internal_padding=0x7f060002;
        public static int indicator_right_padding=0x7f060000;
        public static int list_padding=0x7f060006;
        public static int shadow_width=0x7f060007;
        public static int slidingmenu_offset=0x7f060005;
    }
    public static final class drawable {
        public static int account_button=0x7f020000;
        public static int account_button_background=0x7f020001;
        public static int account_button_background_clicked=0x7f020002;
        public static int accounts_icon=0x7f020003;
        public static int accounts_icon_active=0x7f020004;
        public static int add_account=0x7f020005;
        public static int archive_background=0x7f020006;
        public static int archive_clear=0x7f020007;
        public static int avatar_david=0x7f020008;
        public static int avatar_dom=0x7f020009;
        public static int avatar_empty=0x7f02000a;
        public static int avatar_jeremy=0x7f02000b;
        public static int avatar_jonathan=0x7f02000c;
        public static int avatar_shadow=0x7f02000d;
        public static int bg_account_settings_bottom=0x7f02000e;
        public static int bg_account_settings_bottom_active=0x7f02000f;
        public static int bg_account_settings_clear_cache=0x7f020010;
        public static int bg_account_settings_clear_cache_active=0x7f020011;
        public static int bg_account_settings_middle=0x7f020012;
        public static int bg_account_settings_middle_active=0x7f020013;
        public static int bg_account_settings_single=0x7f020014;
        public static int bg_account_settings_top=0x7f020015;
        public static int bg_account_settings_top_active=0x7f020016;
        public static int bg_android_snooze=0x7f020017;
        public static int bg_credentials_bottom=0x7f020018;
        public static int bg_credentials_middle=0x7f020019;
        public static int bg_credentials_top=0x7f02001a;
        public static int bg_delay_more=0x7f02001b;
        public static int bg_draft_edit=0x7f02001c;
        public static int bg_draft_edit_active=0x7f02001d;
        public static int bg_drawer_shadow=0x7f02001e;
        public static int bg_drawer_shadow_right=0x7f02001f;
        public static int bg_favorite_contact=0x7f020020;
        public static int bg_menu_count=0x7f020021;
        public static int bg_settings_slider_no=0x7f020022;
        public static int bg_settings_slider_now=0x7f020023;
        public static int bg_settings_slider_yes=0x7f020024;
        public static int bg_sn_set_time_button=0x7f020025;
        public static int bg_sn_set_time_button_active=0x7f020026;
        public static int bg_sn_swipe=0x7f020027;
        public static int blue_background=0x7f020028;
        public static int bt_account_settings_bottom=0x7f020029;
        public static int bt_account_settings_clear_cache=0x7f02002a;
        public static int bt_account_settings_middle=0x7f02002b;
        public static int bt_account_settings_single=0x7f02002c;
        public static int bt_account_settings_top=0x7f02002d;
        public static int bt_add_account=0x7f02002e;
        public static int bt_blue_highlight=0x7f02002f;
        public static int bt_checkbox=0x7f020030;
        public static int bt_compose=0x7f020031;
        public static int bt_delete_account=0x7f020032;
        public static int bt_draft_edit=0x7f020033;
        public static int bt_settings_gear=0x7f020034;
        public static int bt_sn_next_week=0x7f020035;
        public static int bt_sn_set_time=0x7f020036;
        public static int bt_sn_today=0x7f020037;
        public static int bt_sn_tomorrow=0x7f020038;
        public static int bt_sn_triage=0x7f020039;
        public static int cancel_background=0x7f02003a;
        public static int cardboard_box_shadow=0x7f02003b;
        public static int cell_highlight=0x7f02003c;
        public static int chip_bcc_background=0x7f02003d;
        public static int chip_bcc_background_active=0x7f02003e;
        public static int chip_cc_background=0x7f02003f;
        public static int chip_cc_background_active=0x7f020040;
        public static int chip_default_background=0x7f020041;
        public static int chip_to_background=0x7f020042;
        public static int chip_to_background_active=0x7f020043;
        public static int chips_edittext_gb=0x7f020044;
        public static int compose_background=0x7f020045;
        public static int dar_blue=0x7f020046;
        public static int dark_blue_clickd=0x7f020047;
        public static int default_ptr_flip=0x7f020048;
        public static int default_ptr_rotate=0x7f020049;
        public static int delete_background=0x7f02004a;
        public static int delete_clear=0x7f02004b;
        public static int drawer_back=0x7f02004c;
        public static int drawer_button_active=0x7f02004d;
        public static int drawer_folders=0x7f02004e;
        public static int drawer_folders_active=0x7f02004f;
        public static int drawer_header=0x7f020050;
        public static int drawer_icon=0x7f020051;
        public static int drawer_icon_active=0x7f020052;
        public static int drawer_label_back=0x7f020053;
        public static int evo_large_logo=0x7f020054;
        public static int evo_logo_grey=0x7f020055;
        public static int file_type_background=0x7f020056;
        public static int gmail_icon=0x7f020057;
        public static int ic_archive=0x7f020058;
        public static int ic_archive_active=0x7f020059;
        public static int ic_archive_disabled=0x7f02005a;
        public static int ic_attachment=0x7f02005b;
        public static int ic_attachment_remove=0x7f02005c;
        public static int ic_checkbox_checked=0x7f02005d;
        public static int ic_checkbox_default=0x7f02005e;
        public static int ic_clock=0x7f02005f;
        public static int ic_clock_active=0x7f020060;
        public static int ic_compose=0x7f020061;
        public static int ic_compose_active=0x7f020062;
        public static int ic_compose_pull_tab=0x7f020063;
        public static int ic_contact_picture=0x7f020064;
        public static int ic_delete=0x7f020065;
        public static int ic_delete_active=0x7f020066;
        public static int ic_evo_logo_light_blue=0x7f020067;
        public static int ic_forwarded=0x7f020068;
        public static int ic_imap=0x7f020069;
        public static int ic_launcher=0x7f02006a;
        public static int ic_move=0x7f02006b;
        public static int ic_move_active=0x7f02006c;
        public static int ic_move_disabled=0x7f02006d;
        public static int ic_notification=0x7f02006e;
        public static int ic_replied=0x7f02006f;
        public static int ic_settings_evo_logo=0x7f020070;
        public static int ic_settings_gear=0x7f020071;
        public static int ic_settings_gear_active=0x7f020072;
        public static int ic_settings_slider=0x7f020073;
        public static int ic_sn_list=0x7f020074;
        public static int ic_sn_next_week=0x7f020075;
        public static int ic_sn_next_week_active=0x7f020076;
        public static int ic_sn_show_more=0x7f020077;
        public static int ic_sn_show_more_active=0x7f020078;
        public static int ic_sn_small=0x7f020079;
        public static int ic_sn_today=0x7f02007a;
        public static int ic_sn_today_active=0x7f02007b;
        public static int ic_sn_tomorrow=0x7f02007c;
        public static int ic_sn_tomorrow_active=0x7f02007d;
        public static int ic_sn_tut_next_week=0x7f02007e;
        public static int ic_sn_tut_time=0x7f02007f;
        public static int ic_sn_tut_today=0x7f020080;
        public static int ic_sn_tut_tomorrow=0x7f020081;
        public static int ic_snooze=0x7f020082;
        public static int ic_snooze_active=0x7f020083;
        public static int ic_snooze_disabled=0x7f020084;
        public static int ic_star_marked=0x7f020085;
        public static int ic_star_marked_active=0x7f020086;
        public static int ic_trash=0x7f020087;
        public static int ic_trash_active=0x7f020088;
        public static int ic_trash_disabled=0x7f020089;
        public static int ic_yahoo=0x7f02008a;
        public static int icon_archive_button=0x7f02008b;
        public static int icon_back=0x7f02008c;
        public static int icon_back_active=0x7f02008d;
        public static int icon_back_button=0x7f02008e;
        public static int icon_cancel=0x7f02008f;
        public static int icon_cancel_active=0x7f020090;
        public static int icon_cancel_button=0x7f020091;
        public static int icon_compose_attachment=0x7f020092;
        public static int icon_compose_attachment_active=0x7f020093;
        public static int icon_compose_attachment_button=0x7f020094;
        public static int icon_compose_library=0x7f020095;
        public static int icon_compose_library_active=0x7f020096;
        public static int icon_compose_library_button=0x7f020097;
        public static int icon_compose_photo=0x7f020098;
        public static int icon_compose_photo_active=0x7f020099;
        public static int icon_compose_photo_button=0x7f02009a;
        public static int icon_forward=0x7f02009b;
        public static int icon_forward_active=0x7f02009c;
        public static int icon_forward_button=0x7f02009d;
        public static int icon_move_button=0x7f02009e;
        public static int icon_reply=0x7f02009f;
        public static int icon_reply_active=0x7f0200a0;
        public static int icon_reply_button=0x7f0200a1;
        public static int icon_selected_flag_blue=0x7f0200a2;
        public static int icon_selected_flag_dark_grey=0x7f0200a3;
        public static int icon_selected_flag_green=0x7f0200a4;
        public static int icon_send=0x7f0200a5;
        public static int icon_send_active=0x7f0200a6;
        public static int icon_send_button=0x7f0200a7;
        public static int icon_trash_button=0x7f0200a8;
        public static int image_overlay=0x7f0200a9;
        public static int indicator=0x7f0200aa;
        public static int indicator_arrow=0x7f0200ab;
        public static int indicator_bg_bottom=0x7f0200ac;
        public static int indicator_bg_top=0x7f0200ad;
        public static int item_count_background=0x7f0200ae;
        public static int item_count_background_highlited=0x7f0200af;
        public static int label_selector_top_background=0x7f0200b0;
        public static int list_divider=0x7f0200b1;
        public static int menu_button_background=0x7f0200b2;
        public static int menu_label_shadow=0x7f0200b3;
        public static int message_avatar_shadow=0x7f0200b4;
        public static int message_background=0x7f0200b5;
        public static int message_button_left=0x7f0200b6;
        public static int message_button_right=0x7f0200b7;
        public static int message_thread_background=0x7f0200b8;
        public static int navigation_header=0x7f0200b9;
        public static int overlay_mask=0x7f0200ba;
        public static int quick_action_back=0x7f0200bb;
        public static int quick_eye=0x7f0200bc;
        public static int quick_eye_disabled=0x7f0200bd;
        public static int quick_forward=0x7f0200be;
        public static int quick_label=0x7f0200bf;
        public static int quick_reply=0x7f0200c0;
        public static int quick_star=0x7f0200c1;
        public static int quick_star_active=0x7f0200c2;
        public static int simple_overlay=0x7f0200c3;
        public static int team_background=0x7f0200c4;
        public static int teambird_button=0x7f0200c5;
        public static int teambird_clicked=0x7f0200c6;
        public static int teambird_normal=0x7f0200c7;
        public static int triage_background=0x7f0200c8;
        public static int triage_button=0x7f0200c9;
        public static int triage_button_active=0x7f0200ca;
        public static int triage_button_background=0x7f0200cb;
        public static int tut_back=0x7f0200cc;
        public static int tut_forward=0x7f0200cd;
        public static int tut_label=0x7f0200ce;
        public static int tut_message_frame=0x7f0200cf;
        public static int tut_reply=0x7f0200d0;
        public static int tut_reply_all=0x7f0200d1;
        public static int tut_repy_all=0x7f0200d2;
        public static int tut_shake=0x7f0200d3;
        public static int tut_skip_arrow=0x7f0200d4;
        public static int tut_star=0x7f0200d5;
        public static int tut_swipe_left=0x7f0200d6;
        public static int tut_swipe_right=0x7f0200d7;
        public static int tut_tap=0x7f0200d8;
        public static int tut_tap_right=0x7f0200d9;
        public static int twitter_back=0x7f0200da;
        public static int twitter_back_active=0x7f0200db;
        public static int twitter_button=0x7f0200dc;
        public static int unread_icon=0x7f0200dd;
    }
    public static final class id {
        public static int EMAIL_ADDRESS=0x7f050016;
        public static int HIGHLIGHTED=0x7f050014;
        public static int VIEW_HOLDER=0x7f050015;
        public static int account_description=0x7f05001c;
        public static int account_header=0x7f05005f;
        public static int account_line=0x7f05001d;
        public static int account_list=0x7f050094;
        public static int account_list_container=0x7f050093;
        public static int account_name=0x7f050022;
        public static int add_account=0x7f050095;
        public static int add_account_text=0x7f05006f;
        public static int add_icon=0x7f050096;
        public static int advanced_container=0x7f0500b5;
        public static int archive=0x7f050073;
        public static int attachment_container=0x7f0500ee;
        public static int attachment_count=0x7f0500ef;
        public static int attachment_file_list=0x7f0500f0;
        public static int attachment_icon=0x7f050033;
        public static int attachment_image_grid=0x7f0500f1;
        public static int avatar=0x7f05001f;
        public static int avatar_container=0x7f05001e;
        public static int back=0x7f05003c;
        public static int bcc=0x7f050045;
        public static int body=0x7f0500eb;
        public static int body_preview=0x7f0500ed;
        public static int bold_triage_label=0x7f0500dd;
        public static int both=0x7f050008;
        public static int cancel=0x7f05001b;
        public static int cc=0x7f050044;
        public static int checkbox=0x7f050075;
        public static int checkbox_view=0x7f05007e;
        public static int close=0x7f050058;
        public static int close_container=0x7f050057;
        public static int color=0x7f0500d4;
        public static int color_container=0x7f0500d3;
        public static int compose=0x7f050059;
        public static int compose_attachment_container=0x7f050034;
        public static int compose_attachment_divider=0x7f050037;
        public static int compose_button_container=0x7f050025;
        public static int compose_email=0x7f050032;
        public static int compose_image_preview_container=0x7f050038;
        public static int compose_library_icon=0x7f050036;
        public static int compose_photo_icon=0x7f050035;
        public static int compose_pull_tab=0x7f05006c;
        public static int contact_count=0x7f050048;
        public static int contact_email=0x7f050043;
        public static int contact_filler_text=0x7f050067;
        public static int contact_info_container=0x7f050041;
        public static int contact_list=0x7f0500b4;
        public static int contact_name=0x7f050042;
        public static int contact_preview=0x7f050068;
        public static int contacts=0x7f05006b;
        public static int container=0x7f0500f4;
        public static int counter=0x7f050021;
        public static int date=0x7f050077;
        public static int date_container=0x7f0500e7;
        public static int date_icon=0x7f0500e8;
        public static int david_icon=0x7f0500a5;
        public static int david_twitter=0x7f0500a6;
        public static int delete=0x7f050074;
        public static int delete_account=0x7f050029;
        public static int descending_threads=0x7f0500bc;
        public static int dialog_container=0x7f0500e4;
        public static int disable_notifications=0x7f0500bd;
        public static int disabled=0x7f050005;
        public static int display_name=0x7f0500c3;
        public static int divider=0x7f0500e5;
        public static int dom_icon=0x7f0500a3;
        public static int dom_twitter=0x7f0500a4;
        public static int draft_account=0x7f050051;
        public static int draft_container=0x7f050050;
        public static int draft_date=0x7f050052;
        public static int draft_edit=0x7f05004e;
        public static int draft_head=0x7f05004b;
        public static int draft_list_view=0x7f05004d;
        public static int draft_message=0x7f050054;
        public static int draft_subject=0x7f050053;
        public static int drawer_footer=0x7f050090;
        public static int drawer_fragment=0x7f05005d;
        public static int drawer_fragment_container=0x7f05009e;
        public static int drawer_head=0x7f05009b;
        public static int drawer_header=0x7f05005c;
        public static int drawer_layout=0x7f050055;
        public static int drawer_menu_header=0x7f05009c;
        public static int drawer_settings_header=0x7f05009d;
        public static int dropdown=0x7f05007d;
        public static int edit=0x7f0500e0;
        public static int email=0x7f050018;
        public static int email_address=0x7f050049;
        public static int email_avatar=0x7f05003f;
        public static int email_avatar_overlay=0x7f050040;
        public static int email_list=0x7f05006d;
        public static int empty_draft_list_message=0x7f05004c;
        public static int evo_icon_loader=0x7f05008d;
        public static int evo_twitter=0x7f0500a0;
        public static int garvilin_icon=0x7f05009f;
        public static int faq=0x7f0500be;
        public static int filename=0x7f05002f;
        public static int filesize=0x7f05002e;
        public static int filetype=0x7f05002d;
        public static int fl_inner=0x7f0500a9;
        public static int flip=0x7f05000d;
        public static int folder_container=0x7f050097;
        public static int folder_header=0x7f050060;
        public static int folder_name=0x7f0500d5;
        public static int folder_name_header=0x7f05005a;
        public static int folder_scroll_view=0x7f050092;
        public static int forward=0x7f050082;
        public static int fragment_box=0x7f050056;
        public static int fragment_container=0x7f05004a;
        public static int from=0x7f0500ea;
        public static int from_name=0x7f05007a;
        public static int from_name_container=0x7f050079;
        public static int from_to_container=0x7f0500e9;
        public static int front=0x7f05003e;
        public static int fullscreen=0x7f050003;
        public static int gmail_account_button=0x7f050070;
        public static int go_to_inbox_button=0x7f05008f;
        public static int grey_circle=0x7f050047;
        public static int gridview=0x7f05000e;
        public static int header=0x7f05003a;
        public static int header_compose_email=0x7f050063;
        public static int header_contact=0x7f050069;
        public static int header_email_list=0x7f050062;
        public static int header_text=0x7f05003b;
        public static int hide_bulk_edit_bar=0x7f0500bb;
        public static int image=0x7f05002b;
        public static int image_container=0x7f05002a;
        public static int imap=0x7f050084;
        public static int imap_account_button=0x7f050072;
        public static int imap_port=0x7f050085;
        public static int imap_username=0x7f050083;
        public static int indicator=0x7f050020;
        public static int item_count=0x7f050078;
        public static int jeremy_icon=0x7f0500a7;
        public static int jeremy_twitter=0x7f0500a8;
        public static int jonathan_icon=0x7f0500a1;
        public static int jonathan_twitter=0x7f0500a2;
        public static int label=0x7f0500ae;
        public static int label_color=0x7f050087;
        public static int label_container=0x7f0500f7;
        public static int label_list=0x7f0500f6;
        public static int label_list_container=0x7f0500f5;
        public static int label_name=0x7f050088;
        public static int label_selected=0x7f050089;
        public static int left=0x7f050000;
        public static int left_drawer=0x7f05005b;
        public static int library_icon=0x7f050027;
        public static int list_starred=0x7f05007c;
        public static int loading_logo=0x7f0500f8;
        public static int loading_text=0x7f0500f9;
        public static int manualOnly=0x7f050009;
        public static int margin=0x7f050002;
        public static int message_body=0x7f0500e6;
        public static int message_preview=0x7f05007b;
        public static int name=0x7f050017;
        public static int non_system_folders=0x7f05009a;
        public static int ok=0x7f05006a;
        public static int our_team=0x7f05008a;
        public static int password=0x7f050019;
        public static int password_text=0x7f050023;
        public static int photo_icon=0x7f050026;
        public static int preparing_inbox=0x7f05008e;
        public static int progress_bar=0x7f05002c;
        public static int proximaNovaBold=0x7f050011;
        public static int proximaNovaLight=0x7f050013;
        public static int proximaNovaReg=0x7f050012;
        public static int pullDownFromTop=0x7f05000a;
        public static int pullFromEnd=0x7f050007;
        public static int pullFromStart=0x7f050006;
        public static int pullUpFromBottom=0x7f05000b;
        public static int pull_to_refresh_image=0x7f0500aa;
        public static int pull_to_refresh_progress=0x7f0500ab;
        public static int pull_to_refresh_sub_text=0x7f0500ad;
        public static int pull_to_refresh_text=0x7f0500ac;
        public static int re_authorize=0x7f050024;
        public static int regular_triage_label=0x7f0500de;
        public static int remove_draft=0x7f05004f;
        public static int remove_image=0x7f050030;
        public static int reply=0x7f0500b0;
        public static int reply_all=0x7f0500b8;
        public static int reset_tutorial=0x7f0500b7;
        public static int right=0x7f050001;
        public static int right_drawer=0x7f05005e;
        public static int rotate=0x7f05000c;
        public static int save=0x7f0500fa;
        public static int scrollview=0x7f050010;
        public static int search=0x7f0500b2;
        public static int search_cancel=0x7f0500b3;
        public static int selected=0x7f050046;
        public static int selected_view=0x7f050004;
        public static int send=0x7f050066;
        public static int send_and_archive=0x7f0500b9;
        public static int send_container=0x7f050065;
        public static int send_progress_bar=0x7f050064;
        public static int sent_from_wichita=0x7f0500c1;
        public static int settings=0x7f050091;
        public static int settings_account_container=0x7f0500b6;
        public static int settings_account_item=0x7f0500c2;
        public static int settings_header_done=0x7f050061;
        public static int shadow=0x7f05008c;
        public static int share=0x7f0500bf;
        public static int sign_in=0x7f05001a;
        public static int signature=0x7f050028;
        public static int skip_tutorial=0x7f0500e3;
        public static int slidingmenumain=0x7f0500c6;
        public static int smtp=0x7f050086;
        public static int sn_datepicker=0x7f0500cd;
        public static int sn_datepicker_header=0x7f0500cb;
        public static int sn_datetime_container=0x7f0500ca;
        public static int sn_next_week=0x7f0500c9;
        public static int sn_select_date_button=0x7f0500cf;
        public static int sn_show_more=0x7f0500d0;
        public static int sn_show_more_img=0x7f0500d1;
        public static int sn_timepicker=0x7f0500ce;
        public static int sn_timepicker_header=0x7f0500cc;
        public static int sn_today=0x7f0500c7;
        public static int sn_tomorrow=0x7f0500c8;
        public static int snooze_date=0x7f0500f3;
        public static int snooze_date_container=0x7f0500f2;
        public static int star=0x7f05003d;
        public static int starred=0x7f0500af;
        public static int subject=0x7f050031;
        public static int swipe_left_to_snooze=0x7f0500ba;
        public static int system_folder_line_item=0x7f0500d2;
        public static int system_folders=0x7f050098;
        public static int tap=0x7f0500e2;
        public static int team_container=0x7f05008b;
        public static int textView=0x7f050099;
        public static int text_view=0x7f050039;
        public static int title=0x7f050081;
        public static int toggle=0x7f0500c5;
        public static int toggle_background=0x7f0500c4;
        public static int triage_archive=0x7f0500da;
        public static int triage_bar=0x7f05006e;
        public static int triage_count=0x7f0500d7;
        public static int triage_move=0x7f0500d8;
        public static int triage_multi_select=0x7f0500d6;
        public static int triage_progress_bar=0x7f0500df;
        public static int triage_snooze=0x7f0500d9;
        public static int triage_trash=0x7f0500db;
        public static int triage_update=0x7f0500dc;
        public static int tutorial=0x7f0500e1;
        public static int unread=0x7f0500b1;
        public static int unread_icon=0x7f050076;
        public static int version_string=0x7f0500c0;
        public static int web_view=0x7f05007f;
        public static int webview=0x7f05000f;
        public static int webview_container=0x7f0500ec;
        public static int webview_loader_container=0x7f050080;
        public static int yahoo_account_button=0x7f050071;
    }
    public static final class integer {
        public static int num_cols=0x7f090000;
    }
    public static final class layout {
        public static int account_credentials=0x7f030000;
        public static int account_description=0x7f030001;
        public static int account_line=0x7f030002;
        public static int account_name=0x7f030003;
        public static int account_password=0x7f030004;
        public static int account_settings=0x7f030005;
        public static int attachment_image=0x7f030006;
        public static int attachment_image_row=0x7f030007;
        public static int attachment_item=0x7f030008;
        public static int compose_attachment_image=0x7f030009;
        public static int compose_email_fragment=0x7f03000a;
        public static int contact_chips_text=0x7f03000b;
        public static int contact_item=0x7f03000c;
        public static int contact_overflow=0x7f03000d;
        public static int contact_preview=0x7f03000e;
        public static int create_account_activity=0x7f03000f;
        public static int draft_menu=0x7f030010;
        public static int draft_menu_list_item=0x7f030011;
        public static int drawer_divider=0x7f030012;
        public static int drawer_email_list_view_activity=0x7f030013;
        public static int drawer_menu_header=0x7f030014;
        public static int drawer_settings_header=0x7f030015;
        public static int email_list_activity=0x7f030016;
        public static int email_list_fragment=0x7f030017;
        public static int email_provider_list_fragment=0x7f030018;
        public static int email_row=0x7f030019;
        public static int fullscreen_webview=0x7f03001a;
        public static int fullscreen_webview_activity=0x7f03001b;
        public static int imap_account_credentials=0x7f03001c;
        public static int label_line_item=0x7f03001d;
        public static int list_view_footer=0x7f03001e;
        public static int loading_inbox=0x7f03001f;
        public static int main=0x7f030020;
        public static int menu=0x7f030021;
        public static int menu_drawer=0x7f030022;
        public static int menu_holder=0x7f030023;
        public static int notification_text_view=0x7f030024;
        public static int our_team=0x7f030025;
        public static int pull_to_refresh_header_horizontal=0x7f030026;
        public static int pull_to_refresh_header_vertical=0x7f030027;
        public static int quick_bar=0x7f030028;
        public static int search_row=0x7f030029;
        public static int select_contacts_fragment=0x7f03002a;
        public static int settings=0x7f03002b;
        public static int settings_account=0x7f03002c;
        public static int settings_slider=0x7f03002d;
        public static int slidingmenumain=0x7f03002e;
        public static int snooze_dialog=0x7f03002f;
        public static int system_folder_line_item=0x7f030030;
        public static int test_fragment_activity=0x7f030031;
        public static int triage_multi_select=0x7f030032;
        public static int triage_update=0x7f030033;
        public static int tut_archive=0x7f030034;
        public static int tut_background=0x7f030035;
        public static int tut_delete=0x7f030036;
        public static int tut_drafts=0x7f030037;
        public static int tut_folders=0x7f030038;
        public static int tut_quick_action_bar=0x7f030039;
        public static int tut_quick_action_bar_tap=0x7f03003a;
        public static int tut_reply_all=0x7f03003b;
        public static int tut_shake=0x7f03003c;
        public static int tut_skip=0x7f03003d;
        public static int tut_sn_dialog=0x7f03003e;
        public static int tut_sn_general=0x7f03003f;
        public static int tut_sn_next_week=0x7f030040;
        public static int tut_sn_selected_time=0x7f030041;
        public static int tut_sn_today=0x7f030042;
        public static int tut_sn_tomorrow=0x7f030043;
        public static int tut_swipe_or_touch=0x7f030044;
        public static int tut_testing=0x7f030045;
        public static int tut_view=0x7f030046;
        public static int view_email_activity=0x7f030047;
        public static int view_email_collapsed=0x7f030048;
        public static int view_email_focused=0x7f030049;
        public static int view_email_fragment=0x7f03004a;
        public static int webview_loader=0x7f03004b;
    }
    public static final class menu {
        public static int attachment_actions=0x7f0b0000;
    }
    public static final class string {
        public static int api=0x7f070009;
        public static int app_name=0x7f070007;
        public static int com_crashlytics_android_build_id=0x7f070006;
        public static int draft_empty_body=0x7f070028;
        public static int draft_empty_header=0x7f070027;
        public static int gcm_api_key=0x7f07000b;
        public static int gcm_sender_id=0x7f07000c;
        public static int gmail_auth=0x7f07000a;
        public static int no_subject=0x7f07000e;
        public static int pull_to_refresh_from_bottom_pull_label=0x7f070003;
        public static int pull_to_refresh_from_bottom_refreshing_label=0x7f070005;
        public static int pull_to_refresh_from_bottom_release_label=0x7f070004;
        public static int pull_to_refresh_pull_label=0x7f070000;
        public static int pull_to_refresh_refreshing_label=0x7f070002;
        public static int pull_to_refresh_release_label=0x7f070001;
        public static int save=0x7f070010;
        public static int sent_from_wichita=0x7f07000f;
        public static int server_url=0x7f070008;
        public static int tut_archive=0x7f070019;
        public static int tut_archive_description=0x7f07001a;
        public static int tut_delete=0x7f070017;
        public static int tut_delete_description=0x7f070018;
        public static int tut_draft=0x7f070015;
        public static int tut_draft_description=0x7f070016;
        public static int tut_folder=0x7f070013;
        public static int tut_folder_description=0x7f070014;
        public static int tut_quick_action_bar_tap=0x7f07001d;
        public static int tut_quick_action_bar_tap_description=0x7f07001e;
        public static int tut_reply_all=0x7f07001f;
        public static int tut_reply_all_description=0x7f070020;
        public static int tut_shake=0x7f07001b;
        public static int tut_shake_description=0x7f07001c;
        public static int tut_skip=0x7f070012;
        public static int tut_sn_description=0x7f070021;
        public static int tut_sn_find=0x7f070022;
        public static int tut_sn_next_week=0x7f070025;
        public static int tut_sn_selected_time=0x7f070026;
        public static int tut_sn_today=0x7f070023;
        public static int tut_sn_tomorrow=0x7f070024;
        public static int tut_swipe_or_touch=0x7f070011;
        public static int web_socket_url=0x7f07000d;
    }
    public static final class style {
        public static int base_settings_list_container=0x7f0a0008;
        public static int black_dropshadow=0x7f0a0002;
        public static int dark_blue_dropshadow=0x7f0a0003;
        public static int dark_grey_dropshadow=0x7f0a0001;
        public static int draft_text=0x7f0a0017;
        public static int indicator=0x7f0a000e;
        public static int position_title=0x7f0a0005;
        public static int settings_list_container=0x7f0a0009;
        public static int settings_list_text=0x7f0a000a;
        public static int settings_list_text_bold=0x7f0a000b;
        public static int settings_list_text_reg=0x7f0a000c;
        public static int settings_with_square_backgrounds=0x7f0a000d;
        public static int snooze_column_container=0x7f0a0013;
        public static int snooze_icon=0x7f0a0014;
        public static int snooze_text=0x7f0a0011;
        public static int snooze_text_tutorial=0x7f0a0012;
        public static int team_row=0x7f0a0004;
        public static int triage_button=0x7f0a0007;
        public static int tut_default_margins=0x7f0a0016;
        public static int tut_quick_bar_divider=0x7f0a000f;
        public static int tut_quick_bar_divider_horizontal=0x7f0a0010;
        public static int tut_sn_dialog=0x7f0a0015;
        public static int twitter_button=0x7f0a0006;
        public static int white_dropshadow=0x7f0a0000;
    }
    public static final class styleable {
        public static int EVOEditText_typeface = 0;
        public static final int[] EVOButton = new int[] {
            attr.typeface
        };
        public static int EVOButton_typeface = 0;
        public static final int[] EVOEditText = new int[] {
            attr.typeface
        };
        public static final int[] EVOTextView = new int[] {
            attr.typeface
        };
        public static int EVOTextView_typeface = 0;
        public static final int[] PullToRefresh = new int[] {
            attr.ptrRefreshableViewBackground,
            attr.ptrHeaderBackground,
            attr.ptrHeaderTextColor,
            attr.ptrHeaderSubTextColor,
            attr.ptrMode,
            attr.ptrShowIndicator,
            attr.ptrDrawable,
            attr.ptrDrawableStart,
            attr.ptrDrawableEnd,
            attr.ptrOverScroll,
            attr.ptrHeaderTextAppearance,
            attr.ptrSubHeaderTextAppearance,
            attr.ptrAnimationStyle,
            attr.ptrScrollingWhileRefreshingEnabled,
            attr.ptrListViewExtrasEnabled,
            attr.ptrRotateDrawableWhilePulling,
            attr.ptrAdapterViewBackground,
            attr.ptrDrawableTop,
            attr.ptrDrawableBottom
        };
        public static int PullToRefresh_ptrAdapterViewBackground = 16;
        public static int PullToRefresh_ptrAnimationStyle = 12;
        public static int PullToRefresh_ptrDrawable = 6;
        public static int PullToRefresh_ptrDrawableBottom = 18;
        public static int PullToRefresh_ptrDrawableEnd = 8;
        public static int PullToRefresh_ptrDrawableStart = 7;
        public static int PullToRefresh_ptrDrawableTop = 17;
        public static int PullToRefresh_ptrHeaderBackground = 1;
        public static int PullToRefresh_ptrHeaderSubTextColor = 3;
        public static int PullToRefresh_ptrHeaderTextAppearance = 10;
        public static int PullToRefresh_ptrHeaderTextColor = 2;
        public static int PullToRefresh_ptrListViewExtrasEnabled = 14;
        public static int PullToRefresh_ptrMode = 4;
        public static int PullToRefresh_ptrOverScroll = 9;
        public static int PullToRefresh_ptrRefreshableViewBackground = 0;
        public static int PullToRefresh_ptrRotateDrawableWhilePulling = 15;
        public static int PullToRefresh_ptrScrollingWhileRefreshingEnabled = 13;
        public static int PullToRefresh_ptrShowIndicator = 5;
        public static int PullToRefresh_ptrSubHeaderTextAppearance = 11;
        public static final int[] SlidingMenu = new int[] {
            attr.mode,
            attr.viewAbove,
            attr.viewBehind,
            attr.behindOffset,
            attr.behindWidth,
            attr.behindScrollScale,
            attr.touchModeAbove,
            attr.touchModeBehind,
            attr.shadowDrawable,
            attr.shadowWidth,
            attr.fadeEnabled,
            attr.fadeDegree,
            attr.selectorEnabled,
            attr.selectorDrawable
        };
        public static int SlidingMenu_behindScrollScale = 5;
        public static int SlidingMenu_touchModeAbove = 6;
        public static int SlidingMenu_shadowDrawable = 8;
        public static int SlidingMenu_fadeDegree = 11;
        public static int SlidingMenu_viewAbove = 1;
        public static int SlidingMenu_fadeEnabled = 10;
        public static int SlidingMenu_behindOffset = 3;
        public static int SlidingMenu_selectorDrawable = 13;
        public static int SlidingMenu_behindWidth = 4;
        public static int SlidingMenu_selectorEnabled = 12;
        public static int SlidingMenu_shadowWidth = 9;
        public static int SlidingMenu_viewBehind = 2;
        public static int SlidingMenu_touchModeBehind = 7;
        public static int SlidingMenu_mode = 0;
    };
}
