package com.telvivik.pppoe;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_dialog_title=0x7f020000;
        public static final int ic_launcher=0x7f020001;
    }
    public static final class id {
        public static final int connected_pppoe_address=0x7f060000;
        public static final int connected_receive_bar=0x7f060001;
        public static final int connected_receive_text=0x7f060002;
        public static final int connected_transmit_bar=0x7f060003;
        public static final int connected_transmit_text=0x7f060004;
        public static final int login_auto_reconnect=0x7f060008;
        public static final int login_boot_connect=0x7f060007;
        public static final int login_passwd=0x7f060006;
        public static final int login_username=0x7f060005;
    }
    public static final class layout {
        public static final int pppoe_connected_layout=0x7f030000;
        public static final int pppoe_connecting_layout=0x7f030001;
        public static final int pppoe_disconnecting_layout=0x7f030002;
        public static final int pppoe_login_layout=0x7f030003;
    }
    public static final class string {
        public static final int Connected_disconnect=0x7f04000b;
        public static final int app_name=0x7f040000;
        public static final int connected_cancel=0x7f04000a;
        public static final int connected_message=0x7f04001a;
        public static final int connecting_disconnect=0x7f040009;
        public static final int connecting_message=0x7f040008;
        public static final int disconnecting_message=0x7f04000c;
        public static final int error_input_passwd=0x7f04001c;
        public static final int error_input_username=0x7f04001b;
        public static final int label_pppoe_addr=0x7f040017;
        public static final int label_receive=0x7f040018;
        public static final int label_transmit=0x7f040019;
        public static final int login_auto_reconnect=0x7f040004;
        public static final int login_boot_connect=0x7f040003;
        public static final int login_cancel=0x7f040007;
        public static final int login_connect=0x7f040005;
        public static final int login_password=0x7f040002;
        public static final int login_save_change=0x7f040006;
        public static final int login_username=0x7f040001;
        public static final int notify_content_connected=0x7f04000f;
        public static final int notify_content_connecting=0x7f04000e;
        public static final int notify_content_disconnecting=0x7f040010;
        public static final int notify_content_title=0x7f04000d;
        public static final int toast_connection_denied=0x7f040012;
        public static final int toast_connection_nonexistent=0x7f040013;
        public static final int toast_connection_terminated=0x7f040014;
        public static final int toast_connection_timeout=0x7f040011;
        public static final int toast_modem_hangup=0x7f040015;
        public static final int toast_op_failed=0x7f040016;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f050000;

        public static final int AppTheme=0x7f050001;

        public static final int NoBackground=0x7f050002;
    }
}
