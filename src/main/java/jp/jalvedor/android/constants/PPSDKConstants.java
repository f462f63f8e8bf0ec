/*
 * Holds shared constants: durations in seconds, an RSSI threshold and a period escaped as a
 * regular expression, which String.split then treats as a literal dot rather than "any character".
 */
package jp.jalvedor.android.constants;

/**
 * PPSDKConstants
 *
 */
public class PPSDKConstants {

    public static final int PPSDK_ANDROID_JELLY_BEAN = 443;

    /** RSSIデフォルト閾値 */
    public static final int PPSDK_RSSI_DEFAULT_THRESHOLD = 1;

    /** 区切り文字(ピリオド) */
    public static final String PPSDK_CONNECT_CHAR_PERIOD = "\\.";

    /** 5秒 */
    public static final int PPSDK_FIVE_SECONDS = 5;

    /** 10秒 */
    public static final int PPSDK_TEN_SECONDS = 10;

    /** 20秒 */
    public static final int PPSDK_TWENTY_SECONDS = 20;

    /** 1分 */
    public static final int PPSDK_ONE_MINUTES_SECONDS = 60;

    /** 10分 */
    public static final int PPSDK_TEN_MINUTES_SECONDS = 600;

    /** 1日 */
    public static final int PPSDK_ONE_DAY_SECONDS = 86400;

}
