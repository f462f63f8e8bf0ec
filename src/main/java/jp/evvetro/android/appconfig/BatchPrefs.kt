/*
 * Stores batch timing values as longs in the private "pp_batch_pref" SharedPreferences file, and
 * every method opens that file through getPrefs. The three BATCH_* constants serve as key names: a
 * caller passes one of them to updateBatchDate, and getBatchDates later returns its time in a map.
 * Other setter and getter pairs keep the last S3 list request time and the last batch-job run
 * time. The run time is stored separately for runs with and without cellular access. Every getter
 * returns 0 for a key that was never written or was removed.
 */
package jp.evvetro.android.appconfig

import android.content.Context
import android.content.SharedPreferences
import jp.evvetro.android.util.LogUtil

/**
 * バッチ処理に関するパラメータ
 */
object BatchPrefs {
    /**
     * Android returns the same SharedPreferences instance for a file name within a process, so a
     * value written with apply() is visible to the next read at once.
     */
    private fun getPrefs(ctx: Context): SharedPreferences {
        return ctx.getSharedPreferences("pp_batch_pref", Context.MODE_PRIVATE)
    }

    /** バッチ処理日管理にて利用。       */
    const val BATCH_FEEDBACK = "batch.feedback"
    /** バッチ処理日管理にて利用。    */
    const val BATCH_DATE = "batch.date"
    /** バッチ処理日管理にて利用。        */
    const val BATCH_THREE_HOUR = "batch.three.hour"

    /* ****************************************
    ** バッチ処理関連のSharedPreferencesのメソッド
    */
    /**
     * バッチの実行日を保存する
     * @param ctx
     * @param batchType BATCH_DATE定数
     * @param nowTime 保存する時間
     */
    @Synchronized
    fun updateBatchDate(ctx: Context, batchType: String, nowTime: Long) {
        LogUtil.logInfo("[updateBatchDate] batchType:$batchType, date : $nowTime")
        // batchType is used directly as the key, so any string is accepted. getBatchDates,
        // however, reads back only the three BATCH_* keys.
        getPrefs(ctx).edit().putLong(batchType, nowTime).apply()
    }

    /**
     * バッチの実行日を取得
     * @param ctx
     * @return HashMap<バッチID, 実行日時:timeStamp>
     */
    fun getBatchDates(ctx: Context): HashMap<String, Long> {
        // The map always contains all three keys, and a batch that never ran maps to 0. For
        // example, if only BATCH_DATE was saved at 5000, the result is {feedback=0, date=5000,
        // three.hour=0}.
        val date = HashMap<String, Long>()
        //各種バッチ実行日時を格納
        date[BATCH_FEEDBACK] = getPrefs(ctx).getLong(BATCH_FEEDBACK, 0)
        date[BATCH_DATE] = getPrefs(ctx).getLong(BATCH_DATE, 0)
        date[BATCH_THREE_HOUR] = getPrefs(ctx).getLong(BATCH_THREE_HOUR, 0)

        return date
    }

    /**
     * フィードバックの保存時間をクリアする
     * @param ctx
     */
    @Synchronized
    fun clearBatchFeedback(ctx: Context) {
        //フィードバックの保存時間クリア
        getPrefs(ctx).edit().putLong(BATCH_FEEDBACK, 0).commit()
    }

    // ====================== 設定 ========================

    /**
     * 前回のS3バケットのリクエスト時間を設定する
     * @param ctx
     * @param time
     */
    fun setS3ListRequestTime(ctx: Context, time: Long) {
        LogUtil.logInfo("[setS3ListRequestTime] バッチ実行日時:$time")
        // The same literal key is used by getS3ListRequestTime and clearS3ListRequestTime, so a
        // change to it must be made in all three places.
        getPrefs(ctx).edit().putLong("pp_s3_list_request_time", time).apply()
    }

    /**
     * バッチの実行日を保存する
     * @param ctx
     * @param nowTime
     * @param isAllowsCellularAccess trueの場合ネットワーク用の実行日時として保存する
     */
    fun setBatchJobDoTime(ctx: Context, nowTime: Long, isAllowsCellularAccess: Boolean) {
        LogUtil.logInfo("[setBatchJobDoTime] network:$isAllowsCellularAccess, バッチ実行日時:$nowTime")
        // The flag picks one of two keys, so the time must be read back through getBatchJobDoTime
        // with the same flag value.
        getPrefs(ctx).edit().putLong(if (isAllowsCellularAccess) "pp_network_batch_job_do_time" else "pp_not_network_batch_job_do_time", nowTime).apply()
    }


    // ====================== 取得 ========================

    /**
     * S3バケットリクエスト時間を取得する
     * @param ctx
     * @return 前回のS3バケットリクエスト時間
     */
    fun getS3ListRequestTime(ctx: Context): Long {
        // 通信時間の保存時間を取得
        return getPrefs(ctx).getLong("pp_s3_list_request_time", 0)
    }

    /**
     * 前回のS3バケットのリクエスト時間をクリアする
     * @param ctx
     */
    fun clearS3ListRequestTime(ctx: Context) {
        LogUtil.logInfo("[setS3ListRequestTime] 前回S3リクエスト時間をクリア.")
        // Removing the key, rather than writing 0, makes getS3ListRequestTime fall back to its
        // default of 0.
        getPrefs(ctx).edit().remove("pp_s3_list_request_time").apply()
    }

    /**
     * バッチの実行日時の取得
     * @param ctx
     * @param isAllowsCellularAccess trueの場合ネットワーク用の実行日時を取得する
     * @return バッチの実行日時
     */
    fun getBatchJobDoTime(ctx: Context, isAllowsCellularAccess: Boolean): Long {
        // Returns 0 when no run has been recorded for the chosen key.
        return getPrefs(ctx).getLong(if (isAllowsCellularAccess) "pp_network_batch_job_do_time" else "pp_not_network_batch_job_do_time", 0)
    }
}
