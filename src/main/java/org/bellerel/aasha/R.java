package org.bellerel.aasha;

public final class R {

  private R() {}

  public static final class color {

    private color() {}

    public static int accent = 2130968600;

    public static int background = 2130968605;

    public static int border = 2130968610;

    public static int high = 2130968629;

    public static int inconclusive = 2130968632;

    public static int logo_red = 2130968633;

    public static int low = 2130968634;

    public static int moderate = 2130968647;

    public static int primary = 2130968650;

    public static int primary_dark = 2130968651;

    public static int surface = 2130968666;

    public static int text_muted = 2130968673;

    public static int text_primary = 2130968674;
  }

  public static final class drawable {

    private drawable() {}

    public static int ic_aasha_logo = 2131099742;

    public static int ic_launcher_foreground = 2131099749;

    public static int logo_hd = 2131099750;
  }

  public static final class mipmap {

    private mipmap() {}

    public static int ic_launcher = 2131427328;

    public static int ic_launcher_round = 2131427329;
  }

  public static final class string {

    private string() {}

    public static int app_name = 2131492892;

    public static int cancel = 2131492900;

    public static int cancel_confirm_message = 2131492901;

    public static int cancel_confirm_title = 2131492902;

    public static int capture_button = 2131492903;

    public static int capture_eye_instruction = 2131492904;

    public static int capture_eye_title = 2131492905;

    public static int capture_nail_instruction = 2131492906;

    public static int capture_nail_title = 2131492907;

    public static int capture_palm_instruction = 2131492908;

    public static int capture_palm_title = 2131492909;

    public static int confirm_no = 2131492912;

    public static int confirm_yes = 2131492913;

    public static int debug_label = 2131492914;

    public static int disclaimer_permanent = 2131492917;

    public static int end_screening = 2131492919;

    public static int intro_description = 2131492922;

    public static int intro_disclaimer = 2131492923;

    public static int intro_privacy = 2131492924;

    public static int intro_step_eye = 2131492925;

    public static int intro_step_nail = 2131492926;

    public static int intro_step_palm = 2131492927;

    public static int intro_steps_title = 2131492928;

    public static int intro_subtitle = 2131492929;

    public static int intro_title = 2131492930;

    public static int model_eye_label = 2131492987;

    public static int model_nail_label = 2131492988;

    public static int model_palm_label = 2131492989;

    public static int new_screening = 2131492991;

    public static int open_settings = 2131492995;

    public static int permission_denied = 2131492996;

    public static int permission_rationale = 2131492997;

    public static int permission_title = 2131492998;

    public static int processing_eye = 2131492999;

    public static int processing_fusion = 2131493000;

    public static int processing_nail = 2131493001;

    public static int processing_palm = 2131493002;

    public static int processing_title = 2131493003;

    public static int progress_eye = 2131493004;

    public static int progress_nail = 2131493005;

    public static int progress_palm = 2131493006;

    public static int progress_result = 2131493007;

    public static int quality_error = 2131493008;

    public static int quality_looks_good = 2131493009;

    public static int quality_positioning = 2131493010;

    public static int quality_too_blurry = 2131493011;

    public static int quality_too_bright = 2131493012;

    public static int quality_too_dark = 2131493013;

    public static int result_high_action = 2131493016;

    public static int result_high_explanation = 2131493017;

    public static int result_high_headline = 2131493018;

    public static int result_inconclusive_action = 2131493019;

    public static int result_inconclusive_explanation = 2131493020;

    public static int result_inconclusive_headline = 2131493021;

    public static int result_low_action = 2131493022;

    public static int result_low_explanation = 2131493023;

    public static int result_low_headline = 2131493024;

    public static int result_moderate_action = 2131493025;

    public static int result_moderate_explanation = 2131493026;

    public static int result_moderate_headline = 2131493027;

    public static int result_title = 2131493028;

    public static int retake = 2131493029;

    public static int review_quality_passed = 2131493030;

    public static int review_title = 2131493031;

    public static int signal_higher_risk = 2131493034;

    public static int signal_lower_risk = 2131493035;

    public static int signal_not_available = 2131493036;

    public static int start_screening = 2131493037;

    public static int tip_help = 2131493042;

    public static int tip_lens = 2131493043;

    public static int tip_lighting = 2131493044;

    public static int tip_steady = 2131493045;

    public static int tips_title = 2131493046;

    public static int torch_toggle = 2131493049;

    public static int try_again = 2131493050;

    public static int use_photo = 2131493051;
  }

  public static final class style {

    private style() {}

    public static int Theme_AASHA = 2131558647;
  }

  public static final class xml {

    private xml() {}

    public static int file_paths = 2131689472;
  }
}
