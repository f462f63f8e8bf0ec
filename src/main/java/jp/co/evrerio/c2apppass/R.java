package jp.co.evrerio.c2apppass;

/**
 * リソースID
 */
public final class R {

    private R(){}

    public static final class string {
        public static final int C2BVC_notif_desc = 2131755008;
        public static final int C2BVC_notif_msg = 2131755009;
        public static final int C2mkt_url = 2131755010;
        public static final int app_name = 2131755058;

        private string() {
        }
    }

    public static final class xml {

        public static final int c2_network_security_config = 2131951616;

        private xml(){}
    }
}
