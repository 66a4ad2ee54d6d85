package cc.torbevex.app;

public final class R {

    public static final class drawable {
        public static final int splash_bg = 0x7F030033;
        public static final int ic_qr_code = 0x7F03001F;
        public static final int ic_wallet = 0x7F03002F;
        public static final int vip_badge_1 = 0x7F030035;
        public static final int vip_badge_legend = 0x7F030038;
        public static final int vip_badge_2 = 0x7F030036;
        public static final int vip_badge_3 = 0x7F030037;
        public static final int ic_camera = 0x7F030004;
        public static final int ic_copy = 0x7F030009;
        public static final int ic_chevron_right = 0x7F030007;
        public static final int ic_chevron_left = 0x7F030006;
        public static final int ic_arrow_left = 0x7F030000;
        public static final int ic_search = 0x7F030021;
        public static final int ic_plus = 0x7F03001E;
        public static final int ic_eye = 0x7F03000E;
        public static final int ic_lock = 0x7F030016;
        public static final int ic_check = 0x7F030005;
        public static final int ic_user = 0x7F03002A;
        public static final int ic_message_circle = 0x7F030018;
        public static final int ic_message_square = 0x7F030019;
        public static final int ic_user_plus = 0x7F03002B;
        public static final int ic_mic = 0x7F03001A;
        public static final int ic_gift = 0x7F030011;
        public static final int ic_headset = 0x7F030012;
        public static final int ic_video = 0x7F03002E;
        public static final int ic_store = 0x7F030025;
        public static final int ic_settings = 0x7F030022;
        public static final int ic_scan_line = 0x7F030020;
        public static final int ic_compass = 0x7F030008;
        public static final int ic_eye_off = 0x7F03000F;
        public static final int ic_tab_msg = 0x7F030029;
        public static final int pay_card_gift = 0x7F030030;
        public static final int ic_crown = 0x7F03000A;
        public static final int ic_arrow_right = 0x7F030001;
        public static final int ic_images = 0x7F030014;
        public static final int ic_envelope = 0x7F03000D;
        public static final int ic_tab_discover = 0x7F030027;
        public static final int ic_shield = 0x7F030023;
        public static final int ic_megaphone = 0x7F030017;
        public static final int ic_bell = 0x7F030002;
        public static final int ic_pin = 0x7F03001D;
        public static final int ic_phone_off = 0x7F03001C;
        public static final int ic_phone = 0x7F03001B;
        public static final int ic_tab_contact = 0x7F030026;
        public static final int ic_location = 0x7F030015;
        public static final int ic_file = 0x7F030010;
        public static final int ic_brand_logo = 0x7F030003;
        public static final int ic_star = 0x7F030024;
        public static final int ic_users_round = 0x7F03002D;
        public static final int splash_poster = 0x7F030034;
        public static final int ic_users = 0x7F03002C;
        public static final int ic_image = 0x7F030013;
        public static final int ic_ellipsis = 0x7F03000B;
        public static final int pay_card_packet = 0x7F030031;
        public static final int ic_tab_me = 0x7F030028;
        public static final int pay_card_transfer = 0x7F030032;
        public static final int ic_emoji = 0x7F03000C;
    }

    public static final class anim {
        public static final int slide_out_right = 0x7F010001;
        public static final int slide_in_left = 0x7F010000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7F040000;
    }

    public static final class color {
        public static final int gold = 0x7F020004;
        public static final int red = 0x7F020006;
        public static final int t3 = 0x7F020009;
        public static final int card = 0x7F020003;
        public static final int bg = 0x7F020000;
        public static final int brand_dark = 0x7F020002;
        public static final int t2 = 0x7F020008;
        public static final int line = 0x7F020005;
        public static final int brand = 0x7F020001;
        public static final int t1 = 0x7F020007;
    }

    public static final class string {
        public static final int app_name = 0x7F050000;
    }

    public static final class style {
        public static final int SplashTheme = 0x7F060001;
        public static final int AppTheme = 0x7F060000;
    }
}
