package com.solsarex.port;

public final class R {
    private R() {
    }

    public static final class color {
        public static int fz_bone = 0x7f010000;
        public static int fz_void = 0x7f010001;
        public static int fz_yellow = 0x7f010002;

        private color() {
        }
    }

    public static final class drawable {
        public static int fz_b_aen = 0x7f020000;
        public static int fz_b_asn = 0x7f020001;
        public static int fz_b_avp = 0x7f020002;
        public static int fz_b_bdn = 0x7f020003;
        public static int fz_b_brs = 0x7f020004;
        public static int fz_b_bsn = 0x7f020005;
        public static int fz_b_buk = 0x7f020006;
        public static int fz_b_bun = 0x7f020007;
        public static int fz_b_cen = 0x7f020008;
        public static int fz_b_clf = 0x7f020009;
        public static int fz_b_dgf = 0x7f02000a;
        public static int fz_b_est = 0x7f02000b;
        public static int fz_b_frn = 0x7f02000c;
        public static int fz_b_gbr = 0x7f02000d;
        public static int fz_b_gff = 0x7f02000e;
        public static int fz_b_ght = 0x7f02000f;
        public static int fz_b_ghu = 0x7f020010;
        public static int fz_b_gkb = 0x7f020011;
        public static int fz_b_gkn = 0x7f020012;
        public static int fz_b_gks = 0x7f020013;
        public static int fz_b_gnn = 0x7f020014;
        public static int fz_b_gtl = 0x7f020015;
        public static int fz_b_htn = 0x7f020016;
        public static int fz_b_jnn = 0x7f020017;
        public static int fz_b_jrn = 0x7f020018;
        public static int fz_b_kfs = 0x7f020019;
        public static int fz_b_krn = 0x7f02001a;
        public static int fz_b_mgs = 0x7f02001b;
        public static int fz_b_mtn = 0x7f02001c;
        public static int fz_b_nhy = 0x7f02001d;
        public static int fz_b_npn = 0x7f02001e;
        public static int fz_b_osm = 0x7f02001f;
        public static int fz_b_pcn = 0x7f020020;
        public static int fz_b_sgn = 0x7f020021;
        public static int fz_b_tnn = 0x7f020022;
        public static int fz_b_ton = 0x7f020023;
        public static int fz_b_top = 0x7f020024;
        public static int fz_b_trs = 0x7f020025;
        public static int fz_b_vdn = 0x7f020026;
        public static int fz_b_vgb = 0x7f020027;
        public static int fz_b_vgn = 0x7f020028;
        public static int fz_b_vgs = 0x7f020029;
        public static int fz_b_vtb = 0x7f02002a;
        public static int fz_b_ymn = 0x7f02002b;
        public static int fz_b_zmb = 0x7f02002c;
        public static int fz_bg = 0x7f02002d;
        public static int fz_bg_namek = 0x7f02002e;
        public static int fz_cometa = 0x7f02002f;
        public static int fz_dialog_bg = 0x7f020030;
        public static int fz_f_aen = 0x7f020031;
        public static int fz_f_asn = 0x7f020032;
        public static int fz_f_avp = 0x7f020033;
        public static int fz_f_bdn = 0x7f020034;
        public static int fz_f_brs = 0x7f020035;
        public static int fz_f_bsn = 0x7f020036;
        public static int fz_f_buk = 0x7f020037;
        public static int fz_f_bun = 0x7f020038;
        public static int fz_f_cen = 0x7f020039;
        public static int fz_f_clf = 0x7f02003a;
        public static int fz_f_dgf = 0x7f02003b;
        public static int fz_f_est = 0x7f02003c;
        public static int fz_f_frn = 0x7f02003d;
        public static int fz_f_gbr = 0x7f02003e;
        public static int fz_f_gff = 0x7f02003f;
        public static int fz_f_ght = 0x7f020040;
        public static int fz_f_ghu = 0x7f020041;
        public static int fz_f_gkb = 0x7f020042;
        public static int fz_f_gkn = 0x7f020043;
        public static int fz_f_gks = 0x7f020044;
        public static int fz_f_gnn = 0x7f020045;
        public static int fz_f_gtl = 0x7f020046;
        public static int fz_f_htn = 0x7f020047;
        public static int fz_f_jnn = 0x7f020048;
        public static int fz_f_jrn = 0x7f020049;
        public static int fz_f_kfs = 0x7f02004a;
        public static int fz_f_krn = 0x7f02004b;
        public static int fz_f_mgs = 0x7f02004c;
        public static int fz_f_mtn = 0x7f02004d;
        public static int fz_f_nhy = 0x7f02004e;
        public static int fz_f_npn = 0x7f02004f;
        public static int fz_f_osm = 0x7f020050;
        public static int fz_f_pcn = 0x7f020051;
        public static int fz_f_sgn = 0x7f020052;
        public static int fz_f_tnn = 0x7f020053;
        public static int fz_f_ton = 0x7f020054;
        public static int fz_f_top = 0x7f020055;
        public static int fz_f_trs = 0x7f020056;
        public static int fz_f_vdn = 0x7f020057;
        public static int fz_f_vgb = 0x7f020058;
        public static int fz_f_vgn = 0x7f020059;
        public static int fz_f_vgs = 0x7f02005a;
        public static int fz_f_vtb = 0x7f02005b;
        public static int fz_f_ymn = 0x7f02005c;
        public static int fz_f_zmb = 0x7f02005d;
        public static int fz_fumaca = 0x7f02005e;
        public static int fz_kanji = 0x7f02005f;
        public static int fz_logo = 0x7f020060;
        public static int fz_p_aen = 0x7f020061;
        public static int fz_p_asn = 0x7f020062;
        public static int fz_p_avp = 0x7f020063;
        public static int fz_p_bdn = 0x7f020064;
        public static int fz_p_brs = 0x7f020065;
        public static int fz_p_bsn = 0x7f020066;
        public static int fz_p_buk = 0x7f020067;
        public static int fz_p_bun = 0x7f020068;
        public static int fz_p_cen = 0x7f020069;
        public static int fz_p_clf = 0x7f02006a;
        public static int fz_p_dgf = 0x7f02006b;
        public static int fz_p_est = 0x7f02006c;
        public static int fz_p_frn = 0x7f02006d;
        public static int fz_p_gbr = 0x7f02006e;
        public static int fz_p_gff = 0x7f02006f;
        public static int fz_p_ght = 0x7f020070;
        public static int fz_p_ghu = 0x7f020071;
        public static int fz_p_gkb = 0x7f020072;
        public static int fz_p_gkn = 0x7f020073;
        public static int fz_p_gks = 0x7f020074;
        public static int fz_p_gnn = 0x7f020075;
        public static int fz_p_gtl = 0x7f020076;
        public static int fz_p_htn = 0x7f020077;
        public static int fz_p_jnn = 0x7f020078;
        public static int fz_p_jrn = 0x7f020079;
        public static int fz_p_kfs = 0x7f02007a;
        public static int fz_p_krn = 0x7f02007b;
        public static int fz_p_mgs = 0x7f02007c;
        public static int fz_p_mtn = 0x7f02007d;
        public static int fz_p_nhy = 0x7f02007e;
        public static int fz_p_npn = 0x7f02007f;
        public static int fz_p_osm = 0x7f020080;
        public static int fz_p_pcn = 0x7f020081;
        public static int fz_p_sgn = 0x7f020082;
        public static int fz_p_tnn = 0x7f020083;
        public static int fz_p_ton = 0x7f020084;
        public static int fz_p_top = 0x7f020085;
        public static int fz_p_trs = 0x7f020086;
        public static int fz_p_vdn = 0x7f020087;
        public static int fz_p_vgb = 0x7f020088;
        public static int fz_p_vgn = 0x7f020089;
        public static int fz_p_vgs = 0x7f02008a;
        public static int fz_p_vtb = 0x7f02008b;
        public static int fz_p_ymn = 0x7f02008c;
        public static int fz_p_zmb = 0x7f02008d;
        public static int fz_pincel = 0x7f02008e;
        public static int fz_raios_a = 0x7f02008f;
        public static int fz_raios_b = 0x7f020090;
        public static int fz_tinta_a = 0x7f020091;
        public static int fz_tinta_b = 0x7f020092;
        public static int fz_tinta_c = 0x7f020093;
        public static int shadow_ll = 0x7f020094;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_app = 0x7f030000;
        public static int ic_app_background = 0x7f030001;
        public static int ic_app_foreground = 0x7f030002;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int fz_abertura = 0x7f040000;
        public static int fz_elenco = 0x7f040001;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f050000;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f060000;
        public static int FzDialog = 0x7f060001;

        private style() {
        }
    }

    public static final class xml {
        public static int game_mode_config = 0x7f070000;
        public static int network_security_config = 0x7f070001;

        private xml() {
        }
    }
}
