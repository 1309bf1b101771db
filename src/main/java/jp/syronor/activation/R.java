package jp.syronor.activation;

public final class R {
    public static final class id {
        public static final int menu_settings=0x7f0c0066;
    }
    public static final class menu {
        public static final int activity_tstore_activations=0x7f0f0000;
    }
    public static final class string {
        public static final int hello_world=0x7f070070;
        public static final int ka_access_3g=0x7f070054;
        public static final int ka_access_timed_out=0x7f070064;
        public static final int ka_bracket_c=0x7f070068;
        public static final int ka_bracket_d=0x7f070069;
        public static final int ka_bracket_o=0x7f070067;
        public static final int ka_buy_button=0x7f07004e;
        public static final int ka_cancel=0x7f070052;
        public static final int ka_checking_license=0x7f07004c;
        public static final int ka_contacting_server=0x7f070062;
        public static final int ka_different_device=0x7f07006f;
        public static final int ka_empty_error=0x7f07006d;
        public static final int ka_error=0x7f070059;
        public static final int ka_failed=0x7f07005b;
        public static final int ka_failed_message=0x7f07005c;
        public static final int ka_failed_message2=0x7f07005d;
        public static final int ka_failed_message3=0x7f07005e;
        public static final int ka_invalid_cookie=0x7f070065;
        public static final int ka_invalid_device=0x7f07006e;
        public static final int ka_syronor_web=0x7f070061;
        public static final int ka_licensing=0x7f070053;
        public static final int ka_mail_button=0x7f07004f;
        public static final int ka_mailbody=0x7f07006a;
        public static final int ka_mailconfirm=0x7f07006c;
        public static final int ka_mailtitle=0x7f07006b;
        public static final int ka_not_purchased=0x7f070066;
        public static final int ka_over_quota=0x7f070056;
        public static final int ka_proceed=0x7f070051;
        public static final int ka_quit_button=0x7f070050;
        public static final int ka_server_error=0x7f070055;
        public static final int ka_server_failure=0x7f070063;
        public static final int ka_success=0x7f070057;
        public static final int ka_success_dialog=0x7f070058;
        public static final int ka_thanks_purchase=0x7f07005f;
        public static final int ka_thanks_title=0x7f070060;
        public static final int ka_tstore_auth_error=0x7f070073;
        public static final int ka_tstore_no_internet_error=0x7f070075;
        public static final int ka_tstore_no_tstore_error=0x7f070074;
        public static final int ka_tstore_unknown_error=0x7f070076;
        public static final int ka_unknown_error=0x7f07005a;
        public static final int ka_unlicensed_dialog_body=0x7f07004d;
        public static final int ka_version=0x7f070077;
        public static final int menu_settings=0x7f070071;
        public static final int title_activity_tstore_activations=0x7f070072;
    }
}
