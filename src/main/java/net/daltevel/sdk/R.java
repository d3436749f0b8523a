package net.daltevel.sdk;

public final class R {
    public static final class anim {
        public static final int bottom_in = 2130968576;
        public static final int fade_in = 2130968577;
        public static final int fade_out = 2130968578;
        public static final int left_in = 2130968579;
        public static final int left_out = 2130968580;
        public static final int right_in = 2130968581;
        public static final int right_out = 2130968582;
    }
    public static final class array {
        public static final int UMageList = 2131165184;
        public static final int UMgenderList = 2131165185;
    }
    public static final class attr {
        public static final int backgroundColor = 2130771968;
        public static final int backgroundTransparent = 2130771970;
        public static final int textColor = 2130771969;
    }
    public static final class color {
        public static final int txtdefault = 2131099648;
        public static final int txtwhite = 2131099649;
    }
    public static final class drawable {
        public static final int bg = 2130837504;
        public static final int dicon = 2130837505;
        public static final int down = 2130837506;
        public static final int download = 2130837507;
        public static final int dx = 2130837508;
        public static final int ic_pulltorefresh_arrow = 2130837509;
        public static final int icon = 2130837510;
        public static final int new1 = 2130837511;
        public static final int old_umeng_analyse_write_feedback_normal = 2130837512;
        public static final int old_umeng_analyse_write_feedback_pressed = 2130837513;
        public static final int pull_to_refresh_header_background = 2130837514;
        public static final int search = 2130837515;
        public static final int top = 2130837516;
        public static final int umeng_analyse_blank_selector = 2130837517;
        public static final int umeng_analyse_bottom_banner = 2130837518;
        public static final int umeng_analyse_dev_bubble = 2130837519;
        public static final int umeng_analyse_feedback_bar_bg = 2130837520;
        public static final int umeng_analyse_feedback_list_item = 2130837521;
        public static final int umeng_analyse_feedback_list_item_pressed = 2130837522;
        public static final int umeng_analyse_feedback_list_item_selector = 2130837523;
        public static final int umeng_analyse_gradient_green = 2130837524;
        public static final int umeng_analyse_gradient_orange = 2130837525;
        public static final int umeng_analyse_gray_frame = 2130837526;
        public static final int umeng_analyse_point_new = 2130837527;
        public static final int umeng_analyse_point_normal = 2130837528;
        public static final int umeng_analyse_see_list_normal = 2130837529;
        public static final int umeng_analyse_see_list_pressed = 2130837530;
        public static final int umeng_analyse_see_list_selector = 2130837531;
        public static final int umeng_analyse_submit_selector = 2130837532;
        public static final int umeng_analyse_top_banner = 2130837533;
        public static final int umeng_analyse_user_bubble = 2130837534;
        public static final int umeng_analyse_write_feedback_normal = 2130837535;
        public static final int umeng_analyse_write_feedback_pressed = 2130837536;
        public static final int umeng_analyse_write_feedback_selector = 2130837537;
        public static final int webviewbg = 2130837538;
        public static final int ybh = 2130837539;
    }
    public static final class id {
        public static final int AdLinearLayout = 2131230739;
        public static final int ScrollView01 = 2131230737;
        public static final int btnsearch = 2131230735;
        public static final int chejia6_chejia6 = 2131230743;
        public static final int code_chejia4 = 2131230740;
        public static final int code_code = 2131230742;
        public static final int code_code_img = 2131230741;
        public static final int edt_chepai = 2131230734;
        public static final int fadongji_fadongji = 2131230744;
        public static final int linearLayout1 = 2131230726;
        public static final int linearLayout2 = 2131230736;
        public static final int linearLayout3 = 2131230732;
        public static final int mainframe = 2131230730;
        public static final int progressBar1 = 2131230746;
        public static final int pull_to_refresh_image = 2131230748;
        public static final int pull_to_refresh_progress = 2131230747;
        public static final int pull_to_refresh_text = 2131230749;
        public static final int pull_to_refresh_updated_at = 2131230750;
        public static final int retview = 2131230738;
        public static final int shibiema_shibiema = 2131230745;
        public static final int textView1 = 2131230733;
        public static final int textView2 = 2131230731;
        public static final int umeng_analyse_app = 2131230751;
        public static final int umeng_analyse_appIcon = 2131230752;
        public static final int umeng_analyse_atomLinearLayout = 2131230758;
        public static final int umeng_analyse_atom_left_margin = 2131230759;
        public static final int umeng_analyse_atom_right_margin = 2131230763;
        public static final int umeng_analyse_atomtxt = 2131230761;
        public static final int umeng_analyse_bottom_sub = 2131230765;
        public static final int umeng_analyse_btnSendFb = 2131230767;
        public static final int umeng_analyse_bubble = 2131230760;
        public static final int umeng_analyse_description = 2131230756;
        public static final int umeng_analyse_dev_reply = 2131230772;
        public static final int umeng_analyse_editTxtFb = 2131230766;
        public static final int umeng_analyse_exitBtn = 2131230776;
        public static final int umeng_analyse_feedback_age_spinner = 2131230782;
        public static final int umeng_analyse_feedback_content = 2131230781;
        public static final int umeng_analyse_feedback_conversation_title = 2131230764;
        public static final int umeng_analyse_feedback_gender_spinner = 2131230783;
        public static final int umeng_analyse_feedback_see_list_btn = 2131230780;
        public static final int umeng_analyse_feedback_submit = 2131230784;
        public static final int umeng_analyse_feedback_umeng_title = 2131230779;
        public static final int umeng_analyse_feedbackpreview = 2131230771;
        public static final int umeng_analyse_imgBtn_submitFb = 2131230769;
        public static final int umeng_analyse_new_dev_reply_box = 2131230775;
        public static final int umeng_analyse_new_reply_alert_title = 2131230774;
        public static final int umeng_analyse_new_reply_notifier = 2131230770;
        public static final int umeng_analyse_notification = 2131230754;
        public static final int umeng_analyse_progress_bar = 2131230757;
        public static final int umeng_analyse_progress_text = 2131230753;
        public static final int umeng_analyse_rootId = 2131230778;
        public static final int umeng_analyse_see_detail_btn = 2131230777;
        public static final int umeng_analyse_state_or_date = 2131230773;
        public static final int umeng_analyse_stateOrTime = 2131230762;
        public static final int umeng_analyse_title = 2131230755;
        public static final int umeng_analyse_um_feedbacklist_title = 2131230768;
        public static final int flayout = 2131230720;
        public static final int lwebview = 2131230721;
        public static final int lbutton = 2131230722;
        public static final int inewimage = 2131230723;
        public static final int lprogressBar = 2131230724;
        public static final int idapplayout = 2131230725;
        public static final int idappname = 2131230727;
        public static final int idappversion = 2131230728;
        public static final int ilogo = 2131230729;
    }
    public static final class layout {
        public static final int lilysdkmain = 2130903040;
        public static final int main = 2130903041;
        public static final int more_chejia4_code_layout = 2130903042;
        public static final int more_chejia6_layout = 2130903043;
        public static final int more_code_layout = 2130903044;
        public static final int more_fadongji_layout = 2130903045;
        public static final int more_shibiema_layout = 2130903046;
        public static final int progress = 2130903047;
        public static final int pull_to_refresh_header = 2130903048;
        public static final int umeng_analyse_download_notification = 2130903049;
        public static final int umeng_analyse_feedback_atom = 2130903050;
        public static final int umeng_analyse_feedback_conversation = 2130903051;
        public static final int umeng_analyse_feedback_conversation_item = 2130903052;
        public static final int umeng_analyse_feedback_conversations = 2130903053;
        public static final int umeng_analyse_feedback_conversations_item = 2130903054;
        public static final int umeng_analyse_feedback_list_item = 2130903055;
        public static final int umeng_analyse_new_reply_alert_dialog = 2130903056;
        public static final int umeng_analyse_send_feedback = 2130903057;
    }
    public static final class string {
        public static final int LilySdkTurnTo = 2131034114;
        public static final int UMAppUpdate = 2131034158;
        public static final int UMBreak_Network = 2131034153;
        public static final int UMContentTooLong = 2131034131;
        public static final int UMDeleteFeedback = 2131034147;
        public static final int UMDeleteMsg = 2131034149;
        public static final int UMDeleteThread = 2131034145;
        public static final int UMDialog_InstallAPK = 2131034162;
        public static final int UMEmptyFbNotAllowed = 2131034130;
        public static final int UMFbList_ListItem_State_Fail = 2131034134;
        public static final int UMFbList_ListItem_State_ReSend = 2131034132;
        public static final int UMFbList_ListItem_State_Sending = 2131034133;
        public static final int UMFb_Atom_State_Resend = 2131034136;
        public static final int UMFb_Atom_State_Sending = 2131034135;
        public static final int UMFeedbackContent = 2131034141;
        public static final int UMFeedbackConversationTitle = 2131034139;
        public static final int UMFeedbackListTitle = 2131034138;
        public static final int UMFeedbackSummit = 2131034142;
        public static final int UMFeedbackTitle = 2131034140;
        public static final int UMFeedbackUmengTitle = 2131034137;
        public static final int UMGprsCondition = 2131034156;
        public static final int UMNewReplyAlertTitle = 2131034144;
        public static final int UMNewReplyFlick = 2131034150;
        public static final int UMNewReplyHint = 2131034152;
        public static final int UMNewReplyTitle = 2131034151;
        public static final int UMNewVersion = 2131034155;
        public static final int UMNotNow = 2131034160;
        public static final int UMResendFeedback = 2131034148;
        public static final int UMToast_IsUpdating = 2131034161;
        public static final int UMUpdateNow = 2131034157;
        public static final int UMUpdateTitle = 2131034154;
        public static final int UMUpdatingNow = 2131034159;
        public static final int UMViewFeedback = 2131034146;
        public static final int UMViewThread = 2131034143;
        public static final int alert_dialog_cancel = 2131034126;
        public static final int alert_dialog_ok = 2131034125;
        public static final int apptitle = 2131034123;
        public static final int btn_search = 2131034120;
        public static final int chejia6_label = 2131034127;
        public static final int default_chepai = 2131034121;
        public static final int fadongji = 2131034128;
        public static final int hello = 2131034112;
        public static final int help = 2131034122;
        public static final int input_chepai = 2131034119;
        public static final int needmore = 2131034124;
        public static final int pull_to_refresh_pull_label = 2131034115;
        public static final int pull_to_refresh_refreshing_label = 2131034117;
        public static final int pull_to_refresh_release_label = 2131034116;
        public static final int pull_to_refresh_tap_label = 2131034118;
        public static final int shibiema = 2131034129;
        public static final int app_name = 2131034113;
    }
    public static final class styleable {
        public static final int[] net_youmi_android_AdView = { 0x7f010000, 0x7f010001, 0x7f010002 };
        public static final int net_youmi_android_AdView_backgroundColor = 0;
        public static final int net_youmi_android_AdView_backgroundTransparent = 2;
        public static final int net_youmi_android_AdView_textColor = 1;
    }
}
