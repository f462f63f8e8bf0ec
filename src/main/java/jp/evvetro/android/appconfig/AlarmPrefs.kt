/*
 * Keeps alarm-related values in the "pp_alarm" SharedPreferences profile through
 * SharedPrefsAccessor: one growing string that records send-log alarms, and a boolean flag for the
 * beacon-depart alarm. saveSendLogAlarmInfo reads the stored list with getSendLogAlarmList,
 * appends one entry and writes the whole string back. Each save therefore builds on the value left
 * by the previous save.
 */
package jp.evvetro.android.appconfig

import android.content.Context
import android.text.TextUtils
import jp.evvetro.android.util.LogUtil

@Suppress("unused")
object AlarmPrefs {
    /* ****************************************
    ** アラーム関連のSharedPreferencesの引数に使う定数
    */
    /** SharedPreferencesのプロファイル  */
    private const val PRIVATE_SP_PROF_NAME = "pp_alarm"
    /** SharedPreferencesの値の名前(アラーム番号:発火日付_日時_アラームタイプ_iBeaconID_個別通知ID を「|」で連結)   */
    private const val PRIVATE_SP_KEY_SEND_LOG_ALARM_LIST = "pp_send_log_alarm_list"
    /** SharedPreferencesの値の名前(ビーコン出発時アラームの実行フラグ)  */
    private const val PRIVATE_SP_KEY_BEACON_DEPART_ALARM = "pp_beacon_depart_alarm_flag"

    /**
     * 送信ログ用のアラーム情報を保存済みのアラーム一覧に追加して保存する
     */
    fun saveSendLogAlarmInfo(context: Context, alarmTime: Long, sendLogType: String, iBeaconId: Long, individualId: String?) {
        //現在日時
        val currentTime = System.currentTimeMillis()
        //アラーム番号生成
        //アラーム番号:発火日付_日時_アラーム種別_iBeaconID_個別通知ID
        val alarmStr = StringBuilder()
        //前回のアラームリストを取得
        val alarmInfo = getSendLogAlarmList(context)
        //値が無い場合は「|」をつけない
        if (!TextUtils.isEmpty(alarmInfo)) {
            // A non-empty previous list is copied first and followed by "|", so entries stay
            // pipe-separated. On a first save the new entry becomes the whole value with no
            // leading separator, because TextUtils.isEmpty treats a null list and an empty list
            // alike.
            alarmStr.append(alarmInfo)
            alarmStr.append("|")
        }
        //値設定
        alarmStr.append(currentTime)
        // Fields are joined by "_" in this order: save time, alarm time, send-log type, beacon ID,
        // individual ID. For example, currentTime 1000, alarmTime 5000, type "T", beacon 7 and id
        // "abc" give "1000_5000_T_7_abc". With an earlier entry "900_4000_T_7_x" already stored,
        // the saved value becomes "900_4000_T_7_x|1000_5000_T_7_abc".
        alarmStr.append("_")
        alarmStr.append(alarmTime)
        alarmStr.append("_")
        alarmStr.append(sendLogType)
        alarmStr.append("_")
        alarmStr.append(iBeaconId)
        alarmStr.append("_")
        //個別通知ID有無に応じて切り替え
        if (individualId != null) {
            alarmStr.append(individualId)
        } else {
            // A null individual ID is stored as this fixed text, so the fifth field is never
            // empty.
            alarmStr.append("個別通知IDなし")
        }

        // The log prints the whole accumulated list, not only the new entry.
        LogUtil.logInfo("[PPAlarmSharedPreferences][saveSendLogAlarmInfo] : " + alarmStr)
        //保存
        SharedPrefsAccessor.putString(context, PRIVATE_SP_PROF_NAME, PRIVATE_SP_KEY_SEND_LOG_ALARM_LIST, alarmStr.toString())
    }

    /* ****************************************
    ** アラーム関連のSharedPreferencesのメソッド
    */
    /**
     * 保存されているアラーム一覧を取得する
     * アラーム番号と時間の文字列のリスト
     *
     * @param context
     * @return アラーム一覧(文字列)
     */
    private fun getSendLogAlarmList(context: Context?): String? {
        // Returns the raw pipe-joined string written by saveSendLogAlarmInfo, with no splitting.
        return SharedPrefsAccessor.getString2(context, PRIVATE_SP_PROF_NAME, PRIVATE_SP_KEY_SEND_LOG_ALARM_LIST)
    }

    // ====================== 設定 ========================

    /**
     * ビーコン出発時アラームの実行フラグを設定する
     *
     * @param context Context
     * @param flag 実行フラグ
     */
    fun setBeaconDepartAlarmFlag(context: Context, flag: Boolean) {
        // Kept in the same profile as the alarm list, under its own key.
        SharedPrefsAccessor.putBoolean(context, PRIVATE_SP_PROF_NAME, PRIVATE_SP_KEY_BEACON_DEPART_ALARM, flag)
    }

    /**
     * ビーコン出発時アラームの実行フラグを取得する
     *
     * @param context Context
     * @return 実行フラグ
     */
    fun getBeaconDepartAlarmFlag(context: Context): Boolean {
        // The value returned when the flag was never set comes from
        // SharedPrefsAccessor.getBoolean2.
        return SharedPrefsAccessor.getBoolean2(context, PRIVATE_SP_PROF_NAME,
                PRIVATE_SP_KEY_BEACON_DEPART_ALARM)
    }
}
