package com.minolio.ecommerce.gemini.networking;

public final class R {
    public static final class string {
        public static int account_login_error_account_locked = 2131951649;
        public static int account_login_error_account_not_found = 2131951650;
        public static int account_login_error_failed_login = 2131951651;
        public static int account_login_error_incorrect_password = 2131951652;
        public static int account_login_error_invalid_data = 2131951653;
        public static int account_login_error_ok_requires_reset_password = 2131951646;
        public static int account_login_error_pending_action = 2131951654;
        public static int account_login_forgottenpassword_error_text = 2131951663;
        public static int account_login_socialloginerror_unknown_message = 2131951674;
        public static int app_name = 2131951702;
        public static int errors_account_emailinuse = 2131952196;
        public static int errors_general_unknown = 2131952197;
        public static int google_api_key_attestation = 2131952292;
        public static int shared_preferences_key = 2131952543;

        private string() {}
    }

    private R() {}
}
