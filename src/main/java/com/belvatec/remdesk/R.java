package com.belvatec.remdesk;

public final class R {

  private R() {}

  public static final class color {

    public static int ic_launcher_background = 2130903059;

    public static int remdesk_background = 2130903062;

    public static int remdesk_gold = 2130903063;

    private color() {}
  }

  public static final class drawable {

    public static int ic_chat = 2131034139;

    public static int ic_chevron_right = 2131034140;

    public static int ic_copy = 2131034141;

    public static int ic_help = 2131034142;

    public static int ic_launcher_foreground = 2131034143;

    public static int ic_launcher_monochrome = 2131034144;

    public static int ic_logo_mark = 2131034145;

    public static int ic_row_checks = 2131034146;

    public static int ic_row_clock = 2131034147;

    public static int ic_row_id = 2131034148;

    public static int ic_row_link = 2131034149;

    public static int ic_row_repo = 2131034150;

    public static int ic_row_report = 2131034151;

    public static int ic_row_status = 2131034152;

    public static int ic_stat_remdesk = 2131034153;

    private drawable() {}
  }

  public static final class mipmap {

    public static int ic_launcher = 2131296256;

    private mipmap() {}
  }

  public static final class plurals {

    public static int characters_count = 2131361792;

    public static int inbox_attention = 2131361793;

    private plurals() {}
  }

  public static final class string {

    public static int action_back = 2131492864;

    public static int action_cancel = 2131492865;

    public static int action_enable = 2131492866;

    public static int action_more = 2131492867;

    public static int action_open_chatgpt = 2131492868;

    public static int action_open_task = 2131492869;

    public static int action_refresh = 2131492870;

    public static int action_retry = 2131492871;

    public static int action_share = 2131492872;

    public static int action_share_as_file = 2131492873;

    public static int app_name = 2131492877;

    public static int banner_error = 2131492878;

    public static int banner_kill_switch = 2131492879;

    public static int banner_notifications_off = 2131492880;

    public static int banner_offline = 2131492881;

    public static int banner_offline_no_time = 2131492882;

    public static int banner_push_not_configured = 2131492883;

    public static int banner_sources_unavailable = 2131492884;

    public static int banner_stale_saved = 2131492885;

    public static int chatgpt_unavailable = 2131492893;

    public static int copied_incomplete = 2131492914;

    public static int copied_output = 2131492915;

    public static int copied_report = 2131492916;

    public static int copy_failed_output = 2131492917;

    public static int copy_failed_report = 2131492918;

    public static int copy_full_report = 2131492919;

    public static int copy_output = 2131492920;

    public static int cost_upper_bound = 2131492922;

    public static int error_network = 2131492926;

    public static int error_no_read_access = 2131492927;

    public static int error_server = 2131492928;

    public static int evidence_missing = 2131492929;

    public static int evidence_ok_detail = 2131492930;

    public static int evidence_status_incomplete = 2131492931;

    public static int evidence_status_invalid = 2131492932;

    public static int evidence_status_mismatch = 2131492933;

    public static int evidence_status_no_root = 2131492934;

    public static int evidence_status_ok = 2131492935;

    public static int evidence_status_outside = 2131492936;

    public static int evidence_status_too_large = 2131492937;

    public static int evidence_status_unknown = 2131492938;

    public static int evidence_status_unreadable = 2131492939;

    public static int exec_answered = 2131492940;

    public static int exec_cancelled = 2131492941;

    public static int exec_completed = 2131492942;

    public static int exec_failed = 2131492943;

    public static int exec_needs_input = 2131492944;

    public static int exec_running = 2131492945;

    public static int exec_unknown = 2131492946;

    public static int filter_all = 2131492951;

    public static int filter_needs_you = 2131492952;

    public static int filter_results = 2131492953;

    public static int inbox_empty = 2131492955;

    public static int inbox_empty_filter = 2131492956;

    public static int inbox_has_more = 2131492957;

    public static int inbox_not_synced = 2131492958;

    public static int inbox_synced = 2131492959;

    public static int inbox_title = 2131492960;

    public static int login_expired = 2131492962;

    public static int login_explanation = 2131492963;

    public static int login_server_label = 2131492964;

    public static int login_sign_in = 2131492965;

    public static int login_status_exchanging = 2131492966;

    public static int login_status_registering = 2131492967;

    public static int login_status_waiting = 2131492968;

    public static int mission_start_connect = 2131493036;

    public static int mission_start_description = 2131493037;

    public static int mission_start_overview = 2131493038;

    public static int mission_start_title = 2131493039;

    public static int needs_input_answered = 2131493041;

    public static int needs_input_hint = 2131493042;

    public static int notification_channel_name = 2131493044;

    public static int notification_text = 2131493045;

    public static int notification_title = 2131493046;

    public static int output_available_size = 2131493047;

    public static int provenance_hint = 2131493048;

    public static int reply_allow = 2131493051;

    public static int reply_continues = 2131493052;

    public static int reply_counter = 2131493053;

    public static int reply_error_answered = 2131493054;

    public static int reply_error_auth = 2131493055;

    public static int reply_error_closed = 2131493056;

    public static int reply_error_network = 2131493057;

    public static int reply_error_not_configured = 2131493058;

    public static int reply_error_not_question = 2131493059;

    public static int reply_error_scope = 2131493060;

    public static int reply_error_server = 2131493061;

    public static int reply_error_text = 2131493062;

    public static int reply_field = 2131493063;

    public static int reply_hint = 2131493064;

    public static int reply_send = 2131493065;

    public static int reply_sent = 2131493066;

    public static int reply_stored = 2131493067;

    public static int reply_title = 2131493068;

    public static int report_available_size = 2131493069;

    public static int report_maybe_incomplete = 2131493070;

    public static int report_not_available = 2131493071;

    public static int report_not_available_short = 2131493072;

    public static int report_reason_empty = 2131493073;

    public static int report_reason_no_result_line = 2131493074;

    public static int report_reason_none = 2131493075;

    public static int report_reason_output_capped = 2131493076;

    public static int report_reason_truncated = 2131493077;

    public static int report_reason_unreadable = 2131493078;

    public static int result_copy_disabled = 2131493079;

    public static int result_hint = 2131493080;

    public static int result_no_text = 2131493081;

    public static int result_not_found = 2131493082;

    public static int row_backfill = 2131493083;

    public static int row_check_log = 2131493084;

    public static int row_checks = 2131493085;

    public static int row_commit = 2131493086;

    public static int row_cost = 2131493087;

    public static int row_cost_source = 2131493088;

    public static int row_execution = 2131493089;

    public static int row_executor = 2131493090;

    public static int row_finished = 2131493091;

    public static int row_model = 2131493092;

    public static int row_operator_decision = 2131493093;

    public static int row_orchestrator = 2131493094;

    public static int row_output = 2131493095;

    public static int row_parent_run = 2131493096;

    public static int row_pull_request = 2131493097;

    public static int row_report = 2131493098;

    public static int row_repository = 2131493099;

    public static int row_reviewer = 2131493100;

    public static int row_root_task = 2131493101;

    public static int row_run = 2131493102;

    public static int row_session = 2131493103;

    public static int row_session_manager = 2131493104;

    public static int row_stop_reason = 2131493105;

    public static int row_task = 2131493106;

    public static int row_task_outcome = 2131493107;

    public static int row_verification_source = 2131493108;

    public static int row_verified_commit = 2131493109;

    public static int settings_about = 2131493111;

    public static int settings_account = 2131493112;

    public static int settings_background = 2131493113;

    public static int settings_background_description = 2131493114;

    public static int settings_channel = 2131493115;

    public static int settings_client = 2131493116;

    public static int settings_device = 2131493117;

    public static int settings_last_error = 2131493118;

    public static int settings_not_registered = 2131493119;

    public static int settings_notifications = 2131493120;

    public static int settings_off = 2131493121;

    public static int settings_on = 2131493122;

    public static int settings_open_notification_settings = 2131493123;

    public static int settings_permission = 2131493124;

    public static int settings_permission_denied = 2131493125;

    public static int settings_permission_granted = 2131493126;

    public static int settings_permission_not_needed = 2131493127;

    public static int settings_privacy_policy = 2131493128;

    public static int settings_privacy_policy_no_browser = 2131493129;

    public static int settings_privacy_policy_open = 2131493130;

    public static int settings_push_configured = 2131493131;

    public static int settings_push_not_configured = 2131493132;

    public static int settings_push_server = 2131493133;

    public static int settings_registered = 2131493134;

    public static int settings_registration_failed = 2131493135;

    public static int settings_restart_required = 2131493136;

    public static int settings_server = 2131493137;

    public static int settings_sign_out = 2131493138;

    public static int settings_signing_out = 2131493139;

    public static int settings_state_unknown = 2131493140;

    public static int settings_title = 2131493141;

    public static int settings_version = 2131493142;

    public static int share_chooser_title = 2131493143;

    public static int share_failed = 2131493144;

    public static int share_no_target = 2131493145;

    public static int sign_out_confirm_body = 2131493146;

    public static int sign_out_confirm_title = 2131493147;

    public static int signin_error_client = 2131493148;

    public static int signin_error_denied = 2131493149;

    public static int signin_error_invalid_redirect = 2131493150;

    public static int signin_error_invalid_server = 2131493151;

    public static int signin_error_network = 2131493152;

    public static int signin_error_no_browser = 2131493153;

    public static int signin_error_no_pending = 2131493154;

    public static int signin_error_redirect = 2131493155;

    public static int signin_error_registration = 2131493156;

    public static int signin_error_token = 2131493157;

    public static int stop_cost_cap = 2131493163;

    public static int stop_exit_code = 2131493164;

    public static int stop_interrupted = 2131493165;

    public static int stop_no_verdict = 2131493166;

    public static int stop_other = 2131493167;

    public static int stop_time_cap = 2131493168;

    public static int tab_full_report = 2131493171;

    public static int tab_process_output = 2131493172;

    public static int tab_summary = 2131493173;

    public static int task_backfill_mark = 2131493174;

    public static int task_continues = 2131493175;

    public static int task_cost_note = 2131493176;

    public static int task_cost_total = 2131493177;

    public static int task_fact_cost = 2131493178;

    public static int task_fact_decision = 2131493179;

    public static int task_fact_execution = 2131493180;

    public static int task_fact_outcome = 2131493181;

    public static int task_fact_verification = 2131493182;

    public static int task_last_execution = 2131493183;

    public static int task_needs_update = 2131493184;

    public static int task_no_decision = 2131493185;

    public static int task_not_found = 2131493186;

    public static int task_not_recorded = 2131493187;

    public static int task_steps = 2131493188;

    public static int task_title = 2131493189;

    public static int toggle_exact_text = 2131493191;

    public static int toggle_wrap_lines = 2131493192;

    public static int trust_claimed = 2131493195;

    public static int trust_failed = 2131493196;

    public static int trust_independent = 2131493197;

    public static int trust_independent_failed = 2131493198;

    public static int unread_label = 2131493199;

    public static int untitled_item = 2131493200;

    public static int verify_fail = 2131493201;

    public static int verify_none = 2131493202;

    public static int verify_pass = 2131493203;

    public static int verify_reported = 2131493204;

    public static int warning_cut_at_source = 2131493205;

    public static int warning_cut_by_runner = 2131493206;

    private string() {}
  }

  public static final class style {

    public static int Theme_RemDesk = 2131558409;

    public static int Theme_RemDesk_Base = 2131558410;

    public static int Theme_RemDesk_Translucent = 2131558411;

    private style() {}
  }

  public static final class xml {

    public static int backup_rules = 2131689472;

    public static int data_extraction_rules = 2131689473;

    public static int file_paths = 2131689474;

    public static int network_security_config = 2131689476;

    private xml() {}
  }
}
