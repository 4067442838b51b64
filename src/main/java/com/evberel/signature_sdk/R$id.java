/*
 * Maps each name to a fixed int id and has no logic of its own; each value is an int of the kind
 * that Android calls taking a resource id, such as View.findViewById, accept. Callers only read
 * the fields; there is no state to set up and no call order to keep.
 */
package com.evberel.signature_sdk;

/**
 * Holds only public static final int fields and no methods, and being final it cannot be
 * subclassed. Each field is a constant variable set from a literal, so code that reads one gets
 * the value fixed when that code is built. Changing a value here therefore does not reach classes
 * built earlier until they are rebuilt. For the same reason any field may serve as a case label in
 * a switch. The fields are primitives, so none can be null and no instance is needed to read them.
 */
public final class R$id {
	public static final int AcceptButton = 0x7f090001;
	public static final int AcceptTokenButton = 0x7f090002;
	public static final int BOTTOM_END = 0x7f090003;
	public static final int BOTTOM_START = 0x7f090004;
	public static final int CancelButton = 0x7f090006;
	public static final int DisconnectButton = 0x7f090007;
	public static final int DocumentViewPager = 0x7f090008;
	public static final int FontfamilyName = 0x7f09000a;
	public static final int FormFillingBar = 0x7f09000b;
	public static final int FormFillingCancel = 0x7f09000c;
	public static final int FormFillingCheckbox = 0x7f09000d;
	public static final int FormFillingEdittext = 0x7f09000e;
	public static final int FormFillingNext = 0x7f09000f;
	public static final int FormFillingOk = 0x7f090010;
	public static final int FormFillingPrevious = 0x7f090011;
	public static final int FormFillingRadiobutton = 0x7f090012;
	public static final int FormFillingRadiogroupNext = 0x7f090013;
	public static final int FormFillingRadiogroupPrevious = 0x7f090014;
	public static final int FormFillingSkip = 0x7f090015;
	public static final int FormFillingSpinnerButton = 0x7f090016;
	public static final int FormFillingSpinnerButtonContainer = 0x7f090017;
	public static final int LinearLayoutEnroll = 0x7f090018;
	public static final int LinearLayoutEnroll1 = 0x7f090019;
	public static final int LinearLayoutEnrollVerifyData = 0x7f09001a;
	public static final int LinearLayoutEnrollVerifyDataRow1 = 0x7f09001b;
	public static final int LinearLayoutEnrollVerifyDataRow2 = 0x7f09001c;
	public static final int LinearLayoutFullName = 0x7f09001d;
	public static final int LinearLayoutProfileName = 0x7f09001e;
	public static final int LinearLayoutUserId = 0x7f09001f;
	public static final int NO_DEBUG = 0x7f090021;
	public static final int OpenButton = 0x7f090022;
	public static final int RelativeLayout1 = 0x7f090023;
	public static final int RelativeLayoutEnroll2 = 0x7f090024;
	public static final int RelativeLayoutVerify = 0x7f090025;
	public static final int RemoteSignatureCancelButton = 0x7f090026;
	public static final int RemoteSignatureRequestInformationButton = 0x7f090027;
	public static final int RemoteSignatureRequestOTPButton = 0x7f090028;
	public static final int RemoteSignatureSkipButton = 0x7f090029;
	public static final int RemoteSignatureToolbar = 0x7f09002a;
	public static final int RetryButton = 0x7f09002b;
	public static final int SHOW_ALL = 0x7f09002d;
	public static final int SHOW_PATH = 0x7f09002e;
	public static final int SHOW_PROGRESS = 0x7f09002f;
	public static final int SigButtonBar = 0x7f090031;
	public static final int SigView = 0x7f090032;
	public static final int SigViewToMiddleButton = 0x7f090033;
	public static final int SigView_ref = 0x7f090034;
	public static final int SignatureView = 0x7f090035;
	public static final int SkipButton = 0x7f090036;
	public static final int TOP_END = 0x7f090037;
	public static final int TOP_START = 0x7f090038;
	public static final int TextAnnotationBar = 0x7f090039;
	public static final int TopbarContainer = 0x7f09003a;
	public static final int TypefaceFontName = 0x7f09003b;
	public static final int UUID = 0x7f09003c;
	public static final int aboutDescription = 0x7f09003d;
	public static final int aboutDivider = 0x7f09003e;
	public static final int aboutIcon = 0x7f09003f;
	public static final int aboutName = 0x7f090040;
	public static final int aboutSpecial1 = 0x7f090041;
	public static final int aboutSpecial2 = 0x7f090042;
	public static final int aboutSpecial3 = 0x7f090043;
	public static final int aboutSpecialContainer = 0x7f090044;
	public static final int aboutVersion = 0x7f090045;
	public static final int about_libraries = 0x7f090046;
	public static final int about_libraries_dest = 0x7f090047;
	public static final int accelerate = 0x7f090048;
	public static final int accessibility_action_clickable_span = 0x7f090049;
	/**
	 * The numbered entries are assigned in the text order of their names, not in numeric order.
	 * For example, _1 is 0x7f09004b, but _10 is 0x7f09004c and _2 is 0x7f090056. So the id for
	 * action n cannot be computed as accessibility_custom_action_0 plus n; look each one up by its
	 * own field.
	 */
	public static final int accessibility_custom_action_0 = 0x7f09004a;
	public static final int accessibility_custom_action_1 = 0x7f09004b;
	public static final int accessibility_custom_action_10 = 0x7f09004c;
	public static final int accessibility_custom_action_11 = 0x7f09004d;
	public static final int accessibility_custom_action_12 = 0x7f09004e;
	public static final int accessibility_custom_action_13 = 0x7f09004f;
	public static final int accessibility_custom_action_14 = 0x7f090050;
	public static final int accessibility_custom_action_15 = 0x7f090051;
	public static final int accessibility_custom_action_16 = 0x7f090052;
	public static final int accessibility_custom_action_17 = 0x7f090053;
	public static final int accessibility_custom_action_18 = 0x7f090054;
	public static final int accessibility_custom_action_19 = 0x7f090055;
	public static final int accessibility_custom_action_2 = 0x7f090056;
	public static final int accessibility_custom_action_20 = 0x7f090057;
	public static final int accessibility_custom_action_21 = 0x7f090058;
	public static final int accessibility_custom_action_22 = 0x7f090059;
	public static final int accessibility_custom_action_23 = 0x7f09005a;
	public static final int accessibility_custom_action_24 = 0x7f09005b;
	public static final int accessibility_custom_action_25 = 0x7f09005c;
	public static final int accessibility_custom_action_26 = 0x7f09005d;
	public static final int accessibility_custom_action_27 = 0x7f09005e;
	public static final int accessibility_custom_action_28 = 0x7f09005f;
	public static final int accessibility_custom_action_29 = 0x7f090060;
	public static final int accessibility_custom_action_3 = 0x7f090061;
	public static final int accessibility_custom_action_30 = 0x7f090062;
	public static final int accessibility_custom_action_31 = 0x7f090063;
	public static final int accessibility_custom_action_4 = 0x7f090064;
	public static final int accessibility_custom_action_5 = 0x7f090065;
	public static final int accessibility_custom_action_6 = 0x7f090066;
	public static final int accessibility_custom_action_7 = 0x7f090067;
	public static final int accessibility_custom_action_8 = 0x7f090068;
	public static final int accessibility_custom_action_9 = 0x7f090069;
	public static final int accessory_foregroundservice_notificationid = 0x7f09006a;
	public static final int actionDown = 0x7f09006b;
	public static final int actionDownUp = 0x7f09006c;
	public static final int actionUp = 0x7f09006d;
	public static final int action_again = 0x7f09006e;
	public static final int action_bar = 0x7f09006f;
	public static final int action_bar_activity_content = 0x7f090070;
	public static final int action_bar_container = 0x7f090071;
	public static final int action_bar_root = 0x7f090072;
	public static final int action_bar_spinner = 0x7f090073;
	public static final int action_bar_subtitle = 0x7f090074;
	public static final int action_bar_title = 0x7f090075;
	public static final int action_clear = 0x7f090076;
	public static final int action_container = 0x7f090077;
	public static final int action_context_bar = 0x7f090078;
	public static final int action_divider = 0x7f090079;
	public static final int action_finish = 0x7f09007a;
	public static final int action_image = 0x7f09007b;
	public static final int action_menu_divider = 0x7f09007c;
	public static final int action_menu_presenter = 0x7f09007d;
	public static final int action_menu_search = 0x7f09007e;
	public static final int action_mode_bar = 0x7f09007f;
	public static final int action_mode_bar_stub = 0x7f090080;
	public static final int action_mode_close_button = 0x7f090081;
	public static final int action_print = 0x7f090082;
	public static final int action_retry = 0x7f090083;
	public static final int action_text = 0x7f090084;
	public static final int actions = 0x7f090085;
	public static final int activity_chooser_view_content = 0x7f090086;
	public static final int add = 0x7f090087;
	public static final int adjust_height = 0x7f090088;
	public static final int adjust_width = 0x7f090089;
	public static final int advertisement_mode_advertisementImageSwitcher = 0x7f09008a;
	public static final int advertisement_mode_advertisementVideoView = 0x7f09008b;
	public static final int advertisement_mode_advertisementView = 0x7f09008c;
	public static final int alertTitle = 0x7f09008d;
	public static final int aligned = 0x7f09008e;
	public static final int allStates = 0x7f090090;
	public static final int alp_42447968_button_cancel = 0x7f090091;
	public static final int alp_42447968_button_confirm = 0x7f090092;
	public static final int alp_42447968_textview_info = 0x7f090093;
	public static final int alp_42447968_view_group_progress_bar = 0x7f090094;
	public static final int alp_42447968_view_lock_pattern = 0x7f090095;
	public static final int alp_42447968_viewgroup_footer = 0x7f090096;
	public static final int animateToEnd = 0x7f090099;
	public static final int animateToStart = 0x7f09009a;
	public static final int antiClockwise = 0x7f09009b;
	public static final int anticipate = 0x7f09009c;
	public static final int app_picker_list_item_icon = 0x7f09009d;
	public static final int app_picker_list_item_label = 0x7f09009e;
	public static final int arc = 0x7f09009f;
	public static final int asConfigured = 0x7f0900a0;
	public static final int async = 0x7f0900a1;
	public static final int auto = 0x7f0900a2;
	public static final int autoComplete = 0x7f0900a3;
	public static final int autoCompleteToEnd = 0x7f0900a4;
	public static final int autoCompleteToStart = 0x7f0900a5;
	public static final int barcode_image_view = 0x7f0900a6;
	public static final int barrier = 0x7f0900a7;
	public static final int baseline = 0x7f0900a8;
	public static final int bestChoice = 0x7f0900ab;
	public static final int blank = 0x7f0900ac;
	public static final int blocking = 0x7f0900ad;
	public static final int boldButton = 0x7f0900ae;
	public static final int bookmark_title = 0x7f0900af;
	public static final int bookmark_url = 0x7f0900b0;
	public static final int bottom = 0x7f0900b1;
	public static final int bounce = 0x7f0900b2;
	public static final int btnDeactivate = 0x7f0900b6;
	public static final int btn_licensing_request_using_server = 0x7f0900b7;
	public static final int btn_licensing_request_using_voucher = 0x7f0900b8;
	public static final int buttonDesktopLetsGo = 0x7f0900b9;
	public static final int buttonNoWifi = 0x7f0900ba;
	public static final int buttonPanel = 0x7f0900bb;
	public static final int buttonWebLetsGo = 0x7f0900bc;
	public static final int button_action_again = 0x7f0900bd;
	public static final int button_action_finish = 0x7f0900be;
	public static final int button_action_retry = 0x7f0900bf;
	public static final int button_enroll_clear = 0x7f0900c0;
	public static final int button_enroll_ok = 0x7f0900c1;
	public static final int callMeasure = 0x7f0900c3;
	public static final int cancel_button = 0x7f0900c4;
	public static final int cardListView = 0x7f0900c5;
	public static final int carryVelocity = 0x7f0900c6;
	public static final int category_list_check = 0x7f0900c7;
	public static final int category_list_color = 0x7f0900c8;
	public static final int category_list_title = 0x7f0900c9;
	public static final int center = 0x7f0900ca;
	public static final int centerCrop = 0x7f0900cb;
	public static final int centerInside = 0x7f0900cc;
	public static final int centerMiddleBarHelper = 0x7f0900cd;
	public static final int chain = 0x7f0900d0;
	public static final int chain2 = 0x7f0900d1;
	public static final int checkBoxSave = 0x7f0900d3;
	public static final int checkbox = 0x7f0900d4;
	public static final int checked = 0x7f0900d5;
	public static final int chip = 0x7f0900d6;
	/**
	 * chip1 to chip3 happen to hold consecutive values 0x7f0900d7 to 0x7f0900d9, but nothing here
	 * promises that. Read each field by name rather than adding an offset to chip1.
	 */
	public static final int chip1 = 0x7f0900d7;
	public static final int chip2 = 0x7f0900d8;
	public static final int chip3 = 0x7f0900d9;
	public static final int chip_group = 0x7f0900da;
	public static final int chronometer = 0x7f0900db;
	public static final int circle_center = 0x7f0900dc;
	public static final int clear_text = 0x7f0900dd;
	public static final int clockwise = 0x7f0900e0;
	public static final int closest = 0x7f0900e1;
	public static final int color_item = 0x7f0900e3;
	public static final int color_picker_alpha_container = 0x7f0900e4;
	public static final int color_picker_alpha_seekbar = 0x7f0900e5;
	public static final int color_picker_alpha_text = 0x7f0900e6;
	public static final int color_picker_change_content = 0x7f0900e7;
	public static final int color_picker_color_preview = 0x7f0900e8;
	public static final int color_picker_color_preview_old = 0x7f0900e9;
	public static final int color_picker_color_section_container = 0x7f0900ea;
	public static final int color_picker_colors_preview_layout = 0x7f0900eb;
	public static final int color_picker_container = 0x7f0900ec;
	public static final int color_picker_predefined_colors_grid = 0x7f0900ed;
	public static final int color_picker_predefined_highlightcolors_grid = 0x7f0900ee;
	public static final int color_picker_saturation_container = 0x7f0900ef;
	public static final int color_picker_saturation_seekbar = 0x7f0900f0;
	public static final int color_picker_saturation_text = 0x7f0900f1;
	public static final int color_picker_seekbar_container = 0x7f0900f2;
	public static final int color_picker_value_container = 0x7f0900f3;
	public static final int color_picker_value_seekbar = 0x7f0900f4;
	public static final int color_picker_value_text = 0x7f0900f5;
	public static final int color_picker_wheel = 0x7f0900f6;
	public static final int color_spinner_color_name = 0x7f0900f7;
	public static final int color_spinner_color_view = 0x7f0900f8;
	public static final int color_spinner_container = 0x7f0900f9;
	public static final int comboboxDialogView = 0x7f0900fa;
	public static final int compress = 0x7f0900fb;
	public static final int confirm_button = 0x7f0900fc;
	public static final int constraint = 0x7f0900fd;
	public static final int container = 0x7f0900fe;
	public static final int content = 0x7f0900ff;
	public static final int contentPanel = 0x7f090100;
	public static final int contents_supplement_text_view = 0x7f090101;
	public static final int contents_text_view = 0x7f090102;
	public static final int context_confirmread_opt_cancel = 0x7f090103;
	public static final int context_opt_add_picture_from_camera = 0x7f090104;
	public static final int context_opt_add_picture_from_gallery = 0x7f090105;
	public static final int context_opt_cancel = 0x7f090106;
	public static final int context_opt_confirm_read = 0x7f090107;
	public static final int context_opt_confirm_read_skip = 0x7f090108;
	public static final int context_opt_delete = 0x7f090109;
	public static final int context_opt_delete_picture = 0x7f09010a;
	public static final int context_opt_docarea_cancel = 0x7f09010b;
	public static final int context_opt_docarea_direct_signature = 0x7f09010c;
	public static final int context_opt_docarea_picture_annotation = 0x7f09010d;
	public static final int context_opt_docarea_signature = 0x7f09010e;
	public static final int context_opt_docarea_text_annotation = 0x7f09010f;
	public static final int context_opt_folder_cancel = 0x7f090110;
	public static final int context_opt_sign = 0x7f090111;
	public static final int context_opt_workstep_clear = 0x7f090112;
	public static final int context_opt_workstep_delete = 0x7f090113;
	public static final int context_opt_workstep_move = 0x7f090114;
	public static final int context_opt_workstep_multi = 0x7f090115;
	public static final int context_opt_workstep_open = 0x7f090116;
	public static final int context_opt_workstep_rename = 0x7f090117;
	public static final int context_opt_workstep_set_category = 0x7f090118;
	public static final int context_text_annotation_opt_cancel = 0x7f090119;
	public static final int context_text_annotation_opt_delete = 0x7f09011a;
	public static final int contiguous = 0x7f09011b;
	public static final int continuousVelocity = 0x7f09011c;
	public static final int coordinator = 0x7f09011d;
	public static final int cos = 0x7f09011e;
	public static final int counterclockwise = 0x7f09011f;
	public static final int currentState = 0x7f090120;
	public static final int custom = 0x7f090121;
	public static final int customEntry = 0x7f090122;
	public static final int customPanel = 0x7f090123;
	public static final int cut = 0x7f090124;
	public static final int dark = 0x7f090125;
	public static final int date_picker_actions = 0x7f090126;
	public static final int decelerate = 0x7f090127;
	public static final int decelerateAndComplete = 0x7f090128;
	public static final int decode = 0x7f090129;
	public static final int decode_failed = 0x7f09012a;
	public static final int decode_succeeded = 0x7f09012b;
	public static final int decor_content_parent = 0x7f09012c;
	public static final int default_activity_button = 0x7f09012d;
	public static final int deltaRelative = 0x7f09012e;
	public static final int design_bottom_sheet = 0x7f090130;
	public static final int design_menu_item_action_area = 0x7f090131;
	public static final int design_menu_item_action_area_stub = 0x7f090132;
	public static final int design_menu_item_text = 0x7f090133;
	public static final int design_navigation_view = 0x7f090134;
	public static final int deviceIDtxt = 0x7f090135;
	public static final int dialog_authentification_information_text = 0x7f090136;
	public static final int dialog_authentification_password_input = 0x7f090137;
	public static final int dialog_authentification_password_text = 0x7f090138;
	public static final int dialog_authentification_user_input = 0x7f090139;
	public static final int dialog_authentification_user_text = 0x7f09013a;
	public static final int dialog_bulkloading_checkbox_layout = 0x7f09013b;
	public static final int dialog_bulkloading_not_show_again = 0x7f09013c;
	public static final int dialog_bulkloading_password_input = 0x7f09013d;
	public static final int dialog_bulkloading_password_text = 0x7f09013e;
	public static final int dialog_bulkloading_save_credentials = 0x7f09013f;
	public static final int dialog_bulkloading_server_input = 0x7f090140;
	public static final int dialog_bulkloading_server_text = 0x7f090141;
	public static final int dialog_bulkloading_user_input = 0x7f090142;
	public static final int dialog_bulkloading_user_text = 0x7f090143;
	public static final int dialog_button = 0x7f090144;
	public static final int dialog_folder_label = 0x7f090145;
	public static final int dialog_folder_name = 0x7f090146;
	public static final int dialog_permissions_details = 0x7f090147;
	public static final int dialog_permissions_list_view = 0x7f090148;
	public static final int dialog_permissions_warning_required_denied = 0x7f090149;
	public static final int dialog_transaction_code_information = 0x7f09014a;
	public static final int dialog_transaction_code_progress = 0x7f09014b;
	public static final int dialog_transaction_code_token_layout = 0x7f09014c;
	public static final int dialog_transaction_code_token_textview = 0x7f09014d;
	public static final int dialog_transaction_code_transaction_id = 0x7f09014e;
	public static final int disjoint = 0x7f090155;
	public static final int document_lock_remaining_time_icon = 0x7f090156;
	public static final int document_lock_remaining_time_value = 0x7f090157;
	public static final int documentarea = 0x7f090158;
	public static final int documentimage_main_relative = 0x7f090159;
	public static final int documentlock_remaining_time_view = 0x7f09015a;
	public static final int documentview_thumbnail_listview = 0x7f09015b;
	public static final int dragAnticlockwise = 0x7f09015c;
	public static final int dragClockwise = 0x7f09015d;
	public static final int dragDown = 0x7f09015e;
	public static final int dragEnd = 0x7f09015f;
	public static final int dragLeft = 0x7f090160;
	public static final int dragRight = 0x7f090161;
	public static final int dragStart = 0x7f090162;
	public static final int dragUp = 0x7f090163;
	public static final int drawer_layout = 0x7f090164;
	public static final int dropdown_editable = 0x7f090165;
	public static final int dropdown_menu = 0x7f090166;
	public static final int dropdown_noneditable = 0x7f090167;
	public static final int easeIn = 0x7f090168;
	public static final int easeInOut = 0x7f090169;
	public static final int easeOut = 0x7f09016a;
	public static final int east = 0x7f09016b;
	public static final int editText1 = 0x7f09016c;
	public static final int editTextDialogAddUserId = 0x7f09016d;
	public static final int editTextDialogDisplayName = 0x7f09016e;
	public static final int editTextDialogProfileName = 0x7f09016f;
	public static final int editTextDialogUserId = 0x7f090170;
	public static final int editTextToken = 0x7f090171;
	public static final int edit_query = 0x7f090172;
	public static final int edittext_container2 = 0x7f090173;
	public static final int edittext_dropdown_editable = 0x7f090174;
	public static final int edittext_dropdown_noneditable = 0x7f090175;
	public static final int elastic = 0x7f090176;
	public static final int empty_id = 0x7f090177;
	public static final int end = 0x7f090178;
	public static final int endToStart = 0x7f090179;
	public static final int esawviewer_container = 0x7f09017c;
	public static final int esawviewer_textView_info = 0x7f09017d;
	public static final int etRemoteSignatureDevicePassword = 0x7f09017e;
	public static final int etRemoteSignatureOTP = 0x7f09017f;
	public static final int etRemoteSignatureSendOTPWith = 0x7f090180;
	public static final int etRemoteSignatureUserID = 0x7f090181;
	public static final int et_licensing_server_password = 0x7f090182;
	public static final int et_licensing_server_url = 0x7f090183;
	public static final int et_licensing_server_username = 0x7f090184;
	public static final int expand_activities_button = 0x7f090186;
	public static final int expanded_menu = 0x7f090187;
	public static final int expander_icon = 0x7f090188;
	public static final int fade = 0x7f090189;
	public static final int fastadapter_item = 0x7f09018a;
	public static final int fastadapter_item_adapter = 0x7f09018b;
	public static final int file_tab_fragment_category_spinner = 0x7f09018c;
	public static final int file_tab_fragment_filter_search_bar = 0x7f09018d;
	public static final int file_tab_fragment_search = 0x7f09018e;
	public static final int file_tab_fragment_topbar = 0x7f09018f;
	public static final int file_tab_search_list_divider = 0x7f090190;
	public static final int fill = 0x7f090191;
	public static final int filled = 0x7f090194;
	public static final int fitCenter = 0x7f090195;
	public static final int fitEnd = 0x7f090196;
	public static final int fitStart = 0x7f090197;
	public static final int fitXY = 0x7f090199;
	public static final int fixed = 0x7f09019a;
	public static final int flip = 0x7f09019b;
	public static final int floating = 0x7f09019c;
	public static final int forever = 0x7f09019d;
	public static final int format_text_view = 0x7f09019e;
	public static final int fragment_container_view_tag = 0x7f09019f;
	public static final int frame_container = 0x7f0901a0;
	public static final int freehand_annotation_action_bar = 0x7f0901a1;
	public static final int freehand_annotation_button_panel = 0x7f0901a2;
	public static final int freehand_annotation_cancel = 0x7f0901a3;
	public static final int freehand_annotation_color_palette = 0x7f0901a4;
	public static final int freehand_annotation_color_pick_layout = 0x7f0901a5;
	public static final int freehand_annotation_container = 0x7f0901a6;
	public static final int freehand_annotation_data_container = 0x7f0901a7;
	public static final int freehand_annotation_highlight_thickness_spinner = 0x7f0901a8;
	public static final int freehand_annotation_ok = 0x7f0901a9;
	public static final int freehand_annotation_retry = 0x7f0901aa;
	public static final int freehand_annotation_thickness_spinner = 0x7f0901ab;
	public static final int freehand_annotation_undo = 0x7f0901ac;
	public static final int frost = 0x7f0901ad;
	public static final int fullscreen_header = 0x7f0901ae;
	public static final int ghost_view = 0x7f0901af;
	public static final int ghost_view_holder = 0x7f0901b0;
	public static final int gone = 0x7f0901b1;
	public static final int gridViewEnroll = 0x7f0901b4;
	public static final int group_divider = 0x7f0901b5;
	public static final int guideline = 0x7f0901b8;
	public static final int handle = 0x7f0901b9;
	public static final int header_item_id = 0x7f0901ba;
	public static final int header_title = 0x7f0901bb;
	public static final int help_contents = 0x7f0901bc;
	public static final int history_detail = 0x7f0901be;
	public static final int history_title = 0x7f0901bf;
	public static final int home = 0x7f0901c0;
	public static final int honorRequest = 0x7f0901c2;
	public static final int horizontal_only = 0x7f0901c3;
	public static final int icon = 0x7f0901c4;
	public static final int icon_frame = 0x7f0901c5;
	public static final int icon_group = 0x7f0901c6;
	public static final int icon_only = 0x7f0901c7;
	public static final int iconbar = 0x7f0901c8;
	public static final int ignore = 0x7f0901ca;
	public static final int ignoreRequest = 0x7f0901cb;
	public static final int image = 0x7f0901cc;
	public static final int imageButtonQRCode = 0x7f0901cd;
	public static final int imageDesktop = 0x7f0901ce;
	public static final int imageView1 = 0x7f0901cf;
	public static final int imageViewNoWifi = 0x7f0901d0;
	public static final int imageViewServiceProvider = 0x7f0901d1;
	public static final int imageViewSucess = 0x7f0901d2;
	public static final int imageViewVerify = 0x7f0901d3;
	public static final int imageWeb = 0x7f0901d4;
	public static final int image_view = 0x7f0901d5;
	public static final int immediateStop = 0x7f0901d6;
	public static final int included = 0x7f0901e7;
	public static final int info = 0x7f0901e8;
	public static final int invisible = 0x7f0901e9;
	public static final int inward = 0x7f0901ea;
	public static final int italic = 0x7f0901eb;
	public static final int italicButton = 0x7f0901ec;
	public static final int item_touch_helper_previous_elevation = 0x7f0901ed;
	public static final int ivRemoteSignatureSignature = 0x7f0901ee;
	public static final int jumpToEnd = 0x7f0901ef;
	public static final int jumpToStart = 0x7f0901f0;
	public static final int labeled = 0x7f0901f1;
	public static final int launch_product_query = 0x7f0901f2;
	public static final int layout = 0x7f0901f3;
	public static final int lbl_account_info = 0x7f0901f4;
	public static final int lbl_account_info_email = 0x7f0901f5;
	public static final int lbl_activation_info = 0x7f0901f6;
	public static final int lbl_device_id = 0x7f0901f7;
	public static final int lbl_devices_info = 0x7f0901f8;
	public static final int lbl_new = 0x7f0901f9;
	public static final int left = 0x7f0901fa;
	public static final int leftToRight = 0x7f0901fb;
	public static final int left_drawer = 0x7f0901fc;
	public static final int libraryBottomDivider = 0x7f0901fe;
	public static final int libraryCreator = 0x7f0901ff;
	public static final int libraryDescription = 0x7f090200;
	public static final int libraryDescriptionDivider = 0x7f090201;
	public static final int libraryLicense = 0x7f090202;
	public static final int libraryName = 0x7f090203;
	public static final int libraryVersion = 0x7f090204;
	public static final int library_item_id = 0x7f090205;
	public static final int library_simple_item_id = 0x7f090206;
	public static final int light = 0x7f090207;
	public static final int line1 = 0x7f090208;
	public static final int line3 = 0x7f090209;
	public static final int linear = 0x7f09020a;
	public static final int linearLayout1 = 0x7f09020b;
	public static final int linearLayout2 = 0x7f09020c;
	public static final int linearLayoutNoWifi = 0x7f09020d;
	public static final int listMode = 0x7f09020e;
	public static final int listView1 = 0x7f09020f;
	public static final int listViewBluetooth = 0x7f090210;
	public static final int listViewBluetoothSwipeLayout = 0x7f090211;
	public static final int listViewOnline = 0x7f090212;
	public static final int listViewOnlineSwipeLayout = 0x7f090213;
	public static final int listViewWifi = 0x7f090214;
	public static final int listViewWifiSwipeLayout = 0x7f090215;
	public static final int list_container_id = 0x7f090216;
	public static final int list_item = 0x7f090217;
	public static final int llDeviceIdContainer = 0x7f090218;
	public static final int llDevicePasswordContainer = 0x7f090219;
	public static final int llOTPContainer = 0x7f09021a;
	public static final int llSendOtpWithContainer = 0x7f09021b;
	public static final int llTextViewUserInfo1 = 0x7f09021c;
	public static final int llTextViewUserInfo3 = 0x7f09021d;
	public static final int loader_item_id = 0x7f09021e;
	public static final int lockpattern_toolbar = 0x7f090220;
	public static final int logoView = 0x7f090221;
	public static final int lst_devices = 0x7f090222;
	public static final int lvRemoteSignatureDeviceIds = 0x7f090224;
	public static final int manualTokenContainer = 0x7f090225;
	public static final int masked = 0x7f090226;
	public static final int match_constraint = 0x7f090227;
	public static final int match_parent = 0x7f090228;
	public static final int material_clock_display = 0x7f090229;
	public static final int material_clock_face = 0x7f09022a;
	public static final int material_clock_hand = 0x7f09022b;
	public static final int material_clock_period_am_button = 0x7f09022c;
	public static final int material_clock_period_pm_button = 0x7f09022d;
	public static final int material_clock_period_toggle = 0x7f09022e;
	public static final int material_hour_text_input = 0x7f09022f;
	public static final int material_hour_tv = 0x7f090230;
	public static final int material_label = 0x7f090231;
	public static final int material_minute_text_input = 0x7f090232;
	public static final int material_minute_tv = 0x7f090233;
	public static final int material_textinput_timepicker = 0x7f090234;
	public static final int material_timepicker_cancel_button = 0x7f090235;
	public static final int material_timepicker_container = 0x7f090236;
	public static final int material_timepicker_edit_text = 0x7f090237;
	public static final int material_timepicker_mode_button = 0x7f090238;
	public static final int material_timepicker_ok_button = 0x7f090239;
	public static final int material_timepicker_view = 0x7f09023a;
	public static final int material_value_index = 0x7f09023b;
	public static final int matrix = 0x7f09023c;
	public static final int menu_encode = 0x7f09023d;
	public static final int menu_help = 0x7f09023e;
	public static final int menu_history = 0x7f09023f;
	public static final int menu_history_clear_text = 0x7f090240;
	public static final int menu_history_send = 0x7f090241;
	public static final int menu_settings = 0x7f090242;
	public static final int menu_share = 0x7f090243;
	public static final int message = 0x7f090244;
	public static final int meta_text_view = 0x7f090245;
	public static final int meta_text_view_label = 0x7f090246;
	public static final int middle = 0x7f090247;
	public static final int mini = 0x7f090248;
	public static final int month_grid = 0x7f090249;
	public static final int month_navigation_bar = 0x7f09024a;
	public static final int month_navigation_fragment_toggle = 0x7f09024b;
	public static final int month_navigation_next = 0x7f09024c;
	public static final int month_navigation_previous = 0x7f09024d;
	public static final int month_title = 0x7f09024e;
	public static final int motion_base = 0x7f09024f;
	public static final int mtrl_anchor_parent = 0x7f090250;
	public static final int mtrl_calendar_day_selector_frame = 0x7f090251;
	public static final int mtrl_calendar_days_of_week = 0x7f090252;
	public static final int mtrl_calendar_frame = 0x7f090253;
	public static final int mtrl_calendar_main_pane = 0x7f090254;
	public static final int mtrl_calendar_months = 0x7f090255;
	public static final int mtrl_calendar_selection_frame = 0x7f090256;
	public static final int mtrl_calendar_text_input_frame = 0x7f090257;
	public static final int mtrl_calendar_year_selector_frame = 0x7f090258;
	public static final int mtrl_card_checked_layer_id = 0x7f090259;
	public static final int mtrl_child_content_container = 0x7f09025a;
	public static final int mtrl_internal_children_alpha_tag = 0x7f09025b;
	public static final int mtrl_motion_snapshot_view = 0x7f09025c;
	public static final int mtrl_picker_fullscreen = 0x7f09025d;
	public static final int mtrl_picker_header = 0x7f09025e;
	public static final int mtrl_picker_header_selection_text = 0x7f09025f;
	public static final int mtrl_picker_header_title_and_selection = 0x7f090260;
	public static final int mtrl_picker_header_toggle = 0x7f090261;
	public static final int mtrl_picker_text_input_date = 0x7f090262;
	public static final int mtrl_picker_text_input_range_end = 0x7f090263;
	public static final int mtrl_picker_text_input_range_start = 0x7f090264;
	public static final int mtrl_picker_title_text = 0x7f090265;
	public static final int mtrl_view_tag_bottom_padding = 0x7f090266;
	public static final int mulitwindow_dropindicator_image = 0x7f090267;
	public static final int mulitwindow_dropindicator_text = 0x7f090268;
	public static final int mulitwindow_dropindicator_view = 0x7f090269;
	public static final int multiply = 0x7f09026a;
	public static final int multiwindow_dragindicator_container = 0x7f09026b;
	public static final int nav_bulkload_add = 0x7f09026c;
	public static final int nav_controller_view_tag = 0x7f09026d;
	public static final int nav_drawer_container = 0x7f09026e;
	public static final int nav_drawer_edit_category = 0x7f09026f;
	public static final int nav_drawer_group_category_label = 0x7f090270;
	public static final int nav_drawer_group_delete_after = 0x7f090271;
	public static final int nav_drawer_group_description = 0x7f090272;
	public static final int nav_drawer_group_divider = 0x7f090273;
	public static final int nav_drawer_group_expires_soon = 0x7f090274;
	public static final int nav_drawer_group_indicators = 0x7f090275;
	public static final int nav_drawer_group_item_container = 0x7f090276;
	public static final int nav_drawer_group_item_content_container = 0x7f090277;
	public static final int nav_drawer_group_name = 0x7f090278;
	public static final int nav_drawer_group_name_layout = 0x7f090279;
	public static final int nav_drawer_group_number_worksteps = 0x7f09027a;
	public static final int nav_drawer_group_unread_document_count = 0x7f09027b;
	public static final int nav_drawer_has_attachments = 0x7f09027c;
	public static final int nav_drawer_item_action_icon_layout = 0x7f09027d;
	public static final int nav_drawer_item_container = 0x7f09027e;
	public static final int nav_drawer_item_creationdate = 0x7f09027f;
	public static final int nav_drawer_item_delete = 0x7f090280;
	public static final int nav_drawer_item_description_layout = 0x7f090281;
	public static final int nav_drawer_item_expiredate = 0x7f090282;
	public static final int nav_drawer_item_extracontainer = 0x7f090283;
	public static final int nav_drawer_item_icon = 0x7f090284;
	public static final int nav_drawer_item_icon_layout = 0x7f090285;
	public static final int nav_drawer_item_info = 0x7f090286;
	public static final int nav_drawer_item_name = 0x7f090287;
	public static final int nav_drawer_item_opentasks = 0x7f090288;
	public static final int nav_drawer_item_progress = 0x7f090289;
	public static final int nav_drawer_item_reqired_flag = 0x7f09028a;
	public static final int nav_drawer_item_sync = 0x7f09028b;
	public static final int nav_drawer_item_titlecontainer = 0x7f09028c;
	public static final int nav_drawer_left_seperator = 0x7f09028d;
	public static final int nav_drawer_option_item = 0x7f09028e;
	public static final int nav_drawer_sidebar = 0x7f09028f;
	public static final int nav_drawer_syncstate_progress = 0x7f090290;
	public static final int nav_drawer_title = 0x7f090291;
	public static final int nav_drawer_title_box = 0x7f090292;
	public static final int nav_drawer_title_button_end = 0x7f090293;
	public static final int nav_drawer_title_button_start = 0x7f090294;
	public static final int nav_drawer_title_divider = 0x7f090295;
	public static final int nav_drawer_workstep_pager = 0x7f090296;
	public static final int nav_drawer_workstep_specific_pager = 0x7f090297;
	public static final int nav_file_add = 0x7f090298;
	public static final int nav_file_tab = 0x7f090299;
	public static final int nav_host_fragment_container = 0x7f09029a;
	public static final int nav_qrcode_category = 0x7f09029b;
	public static final int nav_tab_selection_workstep = 0x7f09029c;
	public static final int nav_tab_selection_workstep_specific = 0x7f09029d;
	public static final int nav_template_tab = 0x7f09029e;
	public static final int navigation_bar_item_active_indicator_view = 0x7f09029f;
	public static final int navigation_bar_item_icon_container = 0x7f0902a0;
	public static final int navigation_bar_item_icon_view = 0x7f0902a1;
	public static final int navigation_bar_item_labels_group = 0x7f0902a2;
	public static final int navigation_bar_item_large_label_view = 0x7f0902a3;
	public static final int navigation_bar_item_small_label_view = 0x7f0902a4;
	public static final int navigation_drawer_tab_fragment_topbar = 0x7f0902a5;
	public static final int navigation_header_container = 0x7f0902a6;
	public static final int neverCompleteToEnd = 0x7f0902a8;
	public static final int neverCompleteToStart = 0x7f0902a9;
	public static final int noState = 0x7f0902ab;
	public static final int none = 0x7f0902ac;
	public static final int normal = 0x7f0902ad;
	public static final int north = 0x7f0902ae;
	public static final int notification_background = 0x7f0902af;
	public static final int notification_main_column = 0x7f0902b0;
	public static final int notification_main_column_container = 0x7f0902b1;
	public static final int off = 0x7f0902b2;
	public static final int on = 0x7f0902b3;
	public static final int open_text = 0x7f0902b5;
	public static final int opendocumentlistentry = 0x7f0902b6;
	public static final int opt_about = 0x7f0902b7;
	public static final int opt_add_picture_annotation = 0x7f0902b8;
	public static final int opt_annotation = 0x7f0902b9;
	public static final int opt_attachment = 0x7f0902ba;
	public static final int opt_attachments = 0x7f0902bb;
	public static final int opt_cancel = 0x7f0902bc;
	public static final int opt_close = 0x7f0902bd;
	public static final int opt_document_editing = 0x7f0902be;
	public static final int opt_edit_document_category_document = 0x7f0902bf;
	public static final int opt_edit_document_category_page = 0x7f0902c0;
	public static final int opt_finish = 0x7f0902c1;
	public static final int opt_freehand_annotation = 0x7f0902c2;
	public static final int opt_freehand_annotation_mark = 0x7f0902c3;
	public static final int opt_help = 0x7f0902c4;
	public static final int opt_how_to_import = 0x7f0902c5;
	public static final int opt_inapp_purchase = 0x7f0902c6;
	public static final int opt_license = 0x7f0902c7;
	public static final int opt_lock_document = 0x7f0902c8;
	public static final int opt_open_feedback = 0x7f0902c9;
	public static final int opt_open_help = 0x7f0902ca;
	public static final int opt_open_with = 0x7f0902cb;
	public static final int opt_overflow = 0x7f0902cc;
	public static final int opt_prefs = 0x7f0902cd;
	public static final int opt_qrcode_scanner = 0x7f0902ce;
	public static final int opt_refresh = 0x7f0902cf;
	public static final int opt_reject = 0x7f0902d0;
	public static final int opt_reload = 0x7f0902d1;
	public static final int opt_remove_recentlist = 0x7f0902d2;
	public static final int opt_rotate = 0x7f0902d3;
	public static final int opt_save = 0x7f0902d4;
	public static final int opt_send = 0x7f0902d5;
	public static final int opt_send_documentlink = 0x7f0902d6;
	public static final int opt_send_feedback = 0x7f0902d7;
	public static final int opt_set_as_template = 0x7f0902d8;
	public static final int opt_sign = 0x7f0902d9;
	public static final int opt_submenu_help = 0x7f0902da;
	public static final int opt_submenu_save_send = 0x7f0902db;
	public static final int opt_sync = 0x7f0902dc;
	public static final int opt_sync_all = 0x7f0902dd;
	public static final int opt_tasks = 0x7f0902de;
	public static final int opt_undo = 0x7f0902df;
	public static final int opt_unlock_document = 0x7f0902e0;
	public static final int opt_view_in = 0x7f0902e1;
	public static final int outline = 0x7f0902e2;
	public static final int outward = 0x7f0902e3;
	public static final int overshoot = 0x7f0902e4;
	public static final int packed = 0x7f0902e5;
	public static final int page = 0x7f0902e6;
	public static final int page_envelope_info_layout = 0x7f0902e7;
	public static final int page_envelope_title = 0x7f0902e8;
	public static final int page_number_view = 0x7f0902e9;
	public static final int parallax = 0x7f0902ea;
	public static final int parent = 0x7f0902eb;
	public static final int parentPanel = 0x7f0902ec;
	public static final int parentRelative = 0x7f0902ed;
	public static final int parent_matrix = 0x7f0902ee;
	public static final int password_toggle = 0x7f0902ef;
	public static final int path = 0x7f0902f0;
	public static final int pathRelative = 0x7f0902f1;
	public static final int pbRemoteSignatureRequestingInformation = 0x7f0902f2;
	public static final int pbRemoteSignatureRequestingOTP = 0x7f0902f3;
	public static final int pbRemoteSignatureSigningInfo = 0x7f0902f4;
	public static final int pen_width_container = 0x7f0902f6;
	public static final int pen_width_item = 0x7f0902f7;
	public static final int percent = 0x7f0902f8;
	public static final int permission_item_container = 0x7f0902f9;
	public static final int permission_item_details = 0x7f0902fa;
	public static final int permission_item_isrequired = 0x7f0902fb;
	public static final int permission_item_logo = 0x7f0902fc;
	public static final int permission_item_title = 0x7f0902fd;
	public static final int permission_item_title_container = 0x7f0902fe;
	public static final int permission_request_button = 0x7f0902ff;
	public static final int permission_request_imagebutton = 0x7f090300;
	public static final int picture_annotation_accept = 0x7f090301;
	public static final int picture_annotation_action_bar = 0x7f090302;
	public static final int picture_annotation_cancel = 0x7f090303;
	public static final int picture_annotation_container = 0x7f090304;
	public static final int picture_annotation_rotate_left = 0x7f090305;
	public static final int picture_annotation_rotate_right = 0x7f090306;
	public static final int picture_annotation_skip = 0x7f090307;
	public static final int picture_annotation_sourceView = 0x7f090308;
	public static final int picture_annotation_zoom_button_panel = 0x7f090309;
	public static final int picture_annotation_zoom_in = 0x7f09030a;
	public static final int picture_annotation_zoom_out = 0x7f09030b;
	public static final int pin = 0x7f09030c;
	public static final int placeHolder1 = 0x7f09030d;
	public static final int placeHolder2 = 0x7f09030e;
	public static final int position = 0x7f09030f;
	public static final int postLayout = 0x7f090310;
	public static final int preferences_detail = 0x7f090311;
	public static final int preferences_header = 0x7f090312;
	public static final int preferences_sliding_pane_layout = 0x7f090313;
	public static final int previewShortImage = 0x7f090314;
	public static final int previewShortMessage = 0x7f090315;
	public static final int preview_view = 0x7f090316;
	public static final int progressBar = 0x7f090317;
	public static final int progressBarEnroll = 0x7f090318;
	public static final int progressBarSigView = 0x7f090319;
	public static final int progressBarToken = 0x7f09031a;
	public static final int progressTokenContainer = 0x7f09031b;
	public static final int progress_circular = 0x7f09031c;
	public static final int progress_container_id = 0x7f09031d;
	public static final int progress_horizontal = 0x7f09031e;
	public static final int progressbar_header = 0x7f09031f;
	public static final int query_button = 0x7f090320;
	public static final int query_text_view = 0x7f090321;
	public static final int quit = 0x7f090322;
	public static final int radio = 0x7f090323;
	public static final int radioButton1 = 0x7f090324;
	public static final int rectangles = 0x7f090326;
	public static final int recycler_view = 0x7f090327;
	public static final int restart_preview = 0x7f090328;
	public static final int result_button_view = 0x7f090329;
	public static final int result_list_view = 0x7f09032a;
	public static final int result_view = 0x7f09032b;
	public static final int return_scan_result = 0x7f09032c;
	public static final int reverseSawtooth = 0x7f09032d;
	public static final int right = 0x7f09032e;
	public static final int rightToLeft = 0x7f09032f;
	public static final int right_icon = 0x7f090330;
	public static final int right_side = 0x7f090331;
	public static final int rippleForegroundListenerView = 0x7f090332;
	public static final int rlManualToken = 0x7f090333;
	public static final int rlQRCodeScanner = 0x7f090334;
	public static final int rlRemoteSignatureRequestingInformationContainer = 0x7f090335;
	public static final int rlRemoteSignatureRequestingOTPContainer = 0x7f090336;
	public static final int rlRemoteSignatureSigningInfoContainer = 0x7f090337;
	public static final int rotateHalf = 0x7f090338;
	public static final int rotateLeft = 0x7f090339;
	public static final int rotateRight = 0x7f09033a;
	public static final int rounded = 0x7f09033b;
	public static final int row_index_key = 0x7f09033c;
	public static final int save_non_transition_alpha = 0x7f09033e;
	public static final int save_overlay_view = 0x7f09033f;
	public static final int sawtooth = 0x7f090340;
	public static final int scale = 0x7f090341;
	public static final int screen = 0x7f090342;
	public static final int scrollIndicatorDown = 0x7f090344;
	public static final int scrollIndicatorUp = 0x7f090345;
	public static final int scrollView = 0x7f090346;
	public static final int scrollable = 0x7f090347;
	public static final int search_badge = 0x7f090348;
	public static final int search_bar = 0x7f090349;
	public static final int search_button = 0x7f09034a;
	public static final int search_close_btn = 0x7f09034b;
	public static final int search_edit_frame = 0x7f09034c;
	public static final int search_go_btn = 0x7f09034d;
	public static final int search_mag_icon = 0x7f09034e;
	public static final int search_plate = 0x7f09034f;
	public static final int search_src_text = 0x7f090350;
	public static final int search_voice_btn = 0x7f090351;
	public static final int seekbar = 0x7f090352;
	public static final int seekbar_value = 0x7f090353;
	public static final int select_dialog_listview = 0x7f090354;
	public static final int selected = 0x7f090355;
	public static final int selection_type = 0x7f090356;
	public static final int serverpassword_dialog = 0x7f090357;
	public static final int serverusername_dialog = 0x7f090358;
	public static final int settings_main = 0x7f090359;
	public static final int settings_root = 0x7f09035a;
	public static final int settings_sidebar = 0x7f09035b;
	public static final int settings_toolbar = 0x7f09035c;
	public static final int share_app_button = 0x7f09035d;
	public static final int share_bookmark_button = 0x7f09035e;
	public static final int share_clipboard_button = 0x7f09035f;
	public static final int share_contact_button = 0x7f090360;
	public static final int share_text_view = 0x7f090361;
	public static final int sharedValueSet = 0x7f090362;
	public static final int sharedValueUnset = 0x7f090363;
	public static final int shortcut = 0x7f090364;
	public static final int sigViewProgressContainer = 0x7f090368;
	public static final int sig_accept_overflow_container = 0x7f090369;
	public static final int sig_overflow = 0x7f09036a;
	public static final int siglayout = 0x7f09036b;
	public static final int siglayoutcenter = 0x7f09036c;
	public static final int signMode_indicator = 0x7f09036d;
	public static final int signOnPhoneRoot = 0x7f09036e;
	public static final int signOnPhoneRootContainer = 0x7f09036f;
	public static final int signatur_descriptor_container = 0x7f090370;
	public static final int signpalmhint = 0x7f090371;
	public static final int signtitle = 0x7f090372;
	public static final int sin = 0x7f090373;
	public static final int skipped = 0x7f090375;
	public static final int slide = 0x7f090376;
	public static final int snackbar_action = 0x7f090377;
	public static final int snackbar_text = 0x7f090378;
	public static final int snippet_view = 0x7f09037b;
	public static final int sop_desktop_accessory_button_panel = 0x7f09037c;
	public static final int sop_desktop_accessory_containerView = 0x7f09037d;
	public static final int sop_desktop_accessory_request = 0x7f09037e;
	public static final int sop_desktop_accessory_start = 0x7f09037f;
	public static final int sop_desktop_bluetooth_containerView = 0x7f090380;
	public static final int sop_desktop_connect_container = 0x7f090381;
	public static final int sop_desktop_connecting_to_container = 0x7f090382;
	public static final int sop_desktop_connecting_to_text_progressbar = 0x7f090383;
	public static final int sop_desktop_connecting_to_text_view = 0x7f090384;
	public static final int sop_desktop_content_view = 0x7f090385;
	public static final int sop_desktop_problemsolver_container = 0x7f090386;
	public static final int sop_desktop_problemsolver_text1 = 0x7f090387;
	public static final int sop_desktop_problemsolver_text2 = 0x7f090388;
	public static final int sop_desktop_problemsolver_text3 = 0x7f090389;
	public static final int sop_desktop_problemsolver_title = 0x7f09038a;
	public static final int sop_desktop_wifi_ethernet_containerView = 0x7f09038b;
	public static final int sop_list_client_root = 0x7f09038c;
	public static final int sop_main_root = 0x7f09038d;
	public static final int sop_main_viewDivider = 0x7f09038e;
	public static final int sop_permission_root = 0x7f09038f;
	public static final int south = 0x7f090390;
	public static final int spacer = 0x7f090391;
	public static final int special_effects_controller_view_tag = 0x7f090392;
	public static final int spinner = 0x7f090393;
	public static final int spinnerFont = 0x7f090394;
	public static final int spinnerFontColor = 0x7f090395;
	public static final int spinnerFontSize = 0x7f090396;
	public static final int spinnerSignatureColor = 0x7f090397;
	public static final int spinner_signature_color_dropdown_item = 0x7f090398;
	public static final int spinner_signature_color_textview = 0x7f090399;
	public static final int spinnerrowtext = 0x7f09039a;
	public static final int spinnerrowtextsmall = 0x7f09039b;
	public static final int spline = 0x7f09039c;
	public static final int split_action_bar = 0x7f09039d;
	public static final int spread = 0x7f09039e;
	public static final int spread_inside = 0x7f09039f;
	public static final int spring = 0x7f0903a0;
	public static final int square = 0x7f0903a1;
	public static final int src_atop = 0x7f0903a2;
	public static final int src_in = 0x7f0903a3;
	public static final int src_over = 0x7f0903a4;
	public static final int standard = 0x7f0903a5;
	public static final int start = 0x7f0903a6;
	public static final int startHorizontal = 0x7f0903a7;
	public static final int startToEnd = 0x7f0903a8;
	public static final int startVertical = 0x7f0903a9;
	public static final int staticLayout = 0x7f0903aa;
	public static final int staticPostLayout = 0x7f0903ab;
	public static final int status_view = 0x7f0903ac;
	public static final int stop = 0x7f0903ad;
	public static final int stretch = 0x7f0903ae;
	public static final int submenuarrow = 0x7f0903af;
	public static final int submit_area = 0x7f0903b0;
	public static final int svRemoteSignatureScrollView = 0x7f0903b2;
	public static final int sv_licensing = 0x7f0903b3;
	public static final int switchWidget = 0x7f0903b4;
	public static final int tabMode = 0x7f0903b5;
	public static final int tag_accessibility_actions = 0x7f0903b6;
	public static final int tag_accessibility_clickable_spans = 0x7f0903b7;
	public static final int tag_accessibility_heading = 0x7f0903b8;
	public static final int tag_accessibility_pane_title = 0x7f0903b9;
	public static final int tag_on_apply_window_listener = 0x7f0903ba;
	public static final int tag_on_receive_content_listener = 0x7f0903bb;
	public static final int tag_on_receive_content_mime_types = 0x7f0903bc;
	public static final int tag_screen_reader_focusable = 0x7f0903bd;
	public static final int tag_state_description = 0x7f0903be;
	public static final int tag_transition_group = 0x7f0903bf;
	public static final int tag_unhandled_key_event_manager = 0x7f0903c0;
	public static final int tag_unhandled_key_listeners = 0x7f0903c1;
	public static final int tag_window_insets_animation_callback = 0x7f0903c2;
	public static final int task_fragment_finish_button = 0x7f0903c3;
	public static final int task_fragment_finish_reject_button_panel = 0x7f0903c4;
	public static final int task_fragment_finish_reject_button_panel_layout = 0x7f0903c5;
	public static final int task_fragment_reject_button = 0x7f0903c6;
	public static final int test_checkbox_android_button_tint = 0x7f0903c7;
	public static final int test_checkbox_app_button_tint = 0x7f0903c8;
	public static final int test_radiobutton_android_button_tint = 0x7f0903c9;
	public static final int test_radiobutton_app_button_tint = 0x7f0903ca;
	public static final int text = 0x7f0903cb;
	public static final int text2 = 0x7f0903cc;
	public static final int textSpacerNoButtons = 0x7f0903ce;
	public static final int textSpacerNoTitle = 0x7f0903cf;
	public static final int textViewAccessory = 0x7f0903d2;
	public static final int textViewAccessoryNothingFound = 0x7f0903d3;
	public static final int textViewAccessoryPermissionMissing = 0x7f0903d4;
	public static final int textViewBluetooth = 0x7f0903d5;
	public static final int textViewBluetoothNothingFound = 0x7f0903d6;
	public static final int textViewChooseServiceProvider = 0x7f0903d7;
	public static final int textViewDesktop = 0x7f0903d8;
	public static final int textViewDesktopChooseDevice = 0x7f0903d9;
	public static final int textViewDesktopDesc = 0x7f0903da;
	public static final int textViewEnroll1 = 0x7f0903db;
	public static final int textViewEnroll2 = 0x7f0903dc;
	public static final int textViewEnroll3 = 0x7f0903dd;
	public static final int textViewFieldDescriptor = 0x7f0903de;
	public static final int textViewFullName = 0x7f0903df;
	public static final int textViewNoWifi = 0x7f0903e0;
	public static final int textViewPoweredBy = 0x7f0903e1;
	public static final int textViewProfileName = 0x7f0903e2;
	public static final int textViewProgressSigViewInfo = 0x7f0903e3;
	public static final int textViewProgressTokenInfo = 0x7f0903e4;
	public static final int textViewScore = 0x7f0903e5;
	public static final int textViewSignHint = 0x7f0903e6;
	public static final int textViewUserID = 0x7f0903e7;
	/**
	 * textViewUserInfo1 to textViewUserInfo3 hold consecutive values 0x7f0903e8 to 0x7f0903ea.
	 * Refer to each by name rather than relying on that spacing.
	 */
	public static final int textViewUserInfo1 = 0x7f0903e8;
	public static final int textViewUserInfo2 = 0x7f0903e9;
	public static final int textViewUserInfo3 = 0x7f0903ea;
	public static final int textViewVerifyResult = 0x7f0903eb;
	public static final int textViewVerifyScoreValue = 0x7f0903ec;
	public static final int textViewWeb = 0x7f0903ed;
	public static final int textViewWebDesc = 0x7f0903ee;
	public static final int textViewWiFiNothingFound = 0x7f0903ef;
	public static final int textViewWifi = 0x7f0903f0;
	public static final int text_input_end_icon = 0x7f0903f1;
	public static final int text_input_error_icon = 0x7f0903f2;
	public static final int text_input_start_icon = 0x7f0903f3;
	public static final int textannotation_cancel = 0x7f0903f4;
	public static final int textannotation_ok = 0x7f0903f5;
	public static final int textinput = 0x7f0903f6;
	public static final int textinput_counter = 0x7f0903f7;
	public static final int textinput_error = 0x7f0903f8;
	public static final int textinput_helper_text = 0x7f0903f9;
	public static final int textinput_placeholder = 0x7f0903fa;
	public static final int textinput_prefix_text = 0x7f0903fb;
	public static final int textinput_suffix_text = 0x7f0903fc;
	public static final int thumbnail_background = 0x7f0903fd;
	public static final int thumbnail_confirm_reading_task = 0x7f0903fe;
	public static final int thumbnail_dummy_image = 0x7f0903ff;
	public static final int thumbnail_entry_container = 0x7f090400;
	public static final int thumbnail_envelope_end_divider = 0x7f090401;
	public static final int thumbnail_formfilling_task = 0x7f090402;
	public static final int thumbnail_header_entry_container = 0x7f090403;
	public static final int thumbnail_header_entry_placeholder = 0x7f090404;
	public static final int thumbnail_header_entry_title = 0x7f090405;
	public static final int thumbnail_image = 0x7f090406;
	public static final int thumbnail_image_container = 0x7f090407;
	public static final int thumbnail_list = 0x7f090408;
	public static final int thumbnail_listview_backward = 0x7f090409;
	public static final int thumbnail_listview_container = 0x7f09040a;
	public static final int thumbnail_listview_dummy_entry = 0x7f09040b;
	public static final int thumbnail_listview_forward = 0x7f09040c;
	public static final int thumbnail_listview_next_envelope = 0x7f09040d;
	public static final int thumbnail_listview_previous_envelope = 0x7f09040e;
	public static final int thumbnail_listview_topbar = 0x7f09040f;
	public static final int thumbnail_page = 0x7f090410;
	public static final int thumbnail_page_number = 0x7f090411;
	public static final int thumbnail_page_select_input = 0x7f090412;
	public static final int thumbnail_picture_annot_task = 0x7f090413;
	public static final int thumbnail_select_page_layout = 0x7f090414;
	public static final int thumbnail_sign_task = 0x7f090415;
	public static final int thumbnail_task_indicator_layout = 0x7f090416;
	public static final int time = 0x7f090417;
	public static final int time_text_view = 0x7f090418;
	public static final int title = 0x7f090419;
	public static final int titleDividerNoCustom = 0x7f09041a;
	public static final int title_template = 0x7f09041b;
	public static final int toolbar = 0x7f09041d;
	public static final int toolbar_title = 0x7f09041e;
	public static final int top = 0x7f09041f;
	public static final int topPanel = 0x7f090420;
	public static final int touch_outside = 0x7f090421;
	public static final int transition_current_scene = 0x7f090424;
	public static final int transition_layout_save = 0x7f090425;
	public static final int transition_position = 0x7f090426;
	public static final int transition_scene_layoutid_cache = 0x7f090427;
	public static final int transition_transform = 0x7f090428;
	public static final int triangle = 0x7f090429;
	public static final int tvRemoteSignatureDeviceId = 0x7f09042a;
	public static final int tvRemoteSignatureDeviceInfo = 0x7f09042b;
	public static final int tvRemoteSignatureDevicePassword = 0x7f09042c;
	public static final int tvRemoteSignatureExpirationTime = 0x7f09042d;
	public static final int tvRemoteSignatureOTP = 0x7f09042e;
	public static final int tvRemoteSignatureRequestingInformation = 0x7f09042f;
	public static final int tvRemoteSignatureRequestingOTP = 0x7f090430;
	public static final int tvRemoteSignatureSendOTPWith = 0x7f090431;
	public static final int tvRemoteSignatureSigningInfo = 0x7f090432;
	public static final int tvRemoteSignatureTitle = 0x7f090433;
	public static final int tvRemoteSignatureUserIDInfo = 0x7f090434;
	public static final int tvRemoteSignatureViewHasBeenExpiredInformation = 0x7f090435;
	public static final int tv_licensing_license_info = 0x7f090436;
	public static final int tv_licensing_request_using_server = 0x7f090437;
	public static final int tv_licensing_request_using_voucher = 0x7f090438;
	public static final int tv_licensing_server_password = 0x7f090439;
	public static final int tv_licensing_server_url = 0x7f09043a;
	public static final int tv_licensing_server_username = 0x7f09043b;
	public static final int tv_licensing_status = 0x7f09043c;
	public static final int type_text_view = 0x7f09043d;
	public static final int unchecked = 0x7f09043e;
	public static final int uniform = 0x7f09043f;
	public static final int unlabeled = 0x7f090440;
	public static final int up = 0x7f090441;
	public static final int vertical_only = 0x7f090443;
	public static final int viewDivider = 0x7f090444;
	public static final int viewLine = 0x7f090445;
	public static final int viewPlaceholder1 = 0x7f090446;
	public static final int viewPlaceholder2 = 0x7f090447;
	public static final int view_offset_helper = 0x7f090448;
	public static final int view_transition = 0x7f090449;
	public static final int view_tree_lifecycle_owner = 0x7f09044a;
	public static final int view_tree_on_back_pressed_dispatcher_owner = 0x7f09044b;
	public static final int view_tree_saved_state_registry_owner = 0x7f09044c;
	public static final int view_tree_view_model_store_owner = 0x7f09044d;
	public static final int viewfinder_view = 0x7f09044e;
	public static final int visible = 0x7f09044f;
	public static final int visible_removing_fragment_view_tag = 0x7f090450;
	public static final int west = 0x7f090451;
	public static final int wide = 0x7f090452;
	public static final int withinBounds = 0x7f090454;
	public static final int wrap = 0x7f090455;
	public static final int wrap_content = 0x7f090456;
	public static final int wrap_content_constrained = 0x7f090457;
	public static final int x_left = 0x7f090458;
	public static final int x_right = 0x7f090459;
	public static final int zero_corner_chip = 0x7f09045a;

}
