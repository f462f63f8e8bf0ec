/*
 * Keeps geofence state in the "pp_geo_data" preferences: a registered circle list and a monitoring
 * list, both stored as JSON array strings whose entries carry a string "geo_id", plus a standalone
 * boolean flag. Saving a registered list also prunes entries with the same geo_id from the
 * monitoring list, and every monitoring-list write keeps only ids that GeoAreaDataOperator still
 * knows. Reads fall back to an empty JSONArray when data is missing or unparsable. Writes log any
 * exception and swallow it.
 */
package jp.evvetro.android.appconfig

import android.content.Context
import android.text.TextUtils
import jp.evvetro.android.beacon.db.GeoAreaDataOperator
import jp.evvetro.android.util.LogUtil
import org.json.JSONArray

/**
 * Shared preferences for Geofence
 *
 *
 * ジオフェンス用の shared preferences クラス
 */
internal object GeoSharedPreferences {
    /**
     * Get the registered circular region of interest  list
     *
     *
     * 登録済みの円形ジオ情報リストの取得
     *
     * @param context context
     * @return [JSONArray] Registered circlerny area list
     */
    fun getRegisteredCircleGeofenceList(context: Context): JSONArray {
        // A null or empty stored string skips parsing, and a parse failure is caught, so both
        // cases return the empty array at the end.
        try {
            val registrationList = SharedPrefsAccessor.getString(
                context, "pp_geo_data", "pp_registered_geofence_list"
            )
            if (!TextUtils.isEmpty(registrationList)) {
                return JSONArray(registrationList!!)
            }
        } catch (e: Exception) {
            LogUtil.logInfo("[PPGeoSharedPreferences][getRegisteredCircleGeofenceList] error : " + e.localizedMessage)
        }
        return JSONArray()
    }

    fun setRegisteredCircleGeofenceList(context: Context, registrationArray: JSONArray?) {
        // An empty array returns without writing, so it never overwrites the stored list;
        // clearRegisteredCircleGeofenceList is the way to empty it.
        if (registrationArray == null || registrationArray.length() == 0) {
            return
        }
        try {
            LogUtil.logInfo("[PPGeoSharedPreferences][setRegisteredCircleGeofenceList] 登録済サークルジオリスト : " + registrationArray.toString(3))
            // The registered list is written before the monitoring list is pruned, so a failure
            // while pruning still leaves the registered list saved.
            SharedPrefsAccessor.putString(
                context, "pp_geo_data",
                "pp_registered_geofence_list", registrationArray.toString()
            )
            // 登録済みになったジオは監視リストから取り除く
            deleteCircleGeoMonitoringList(context, registrationArray)
        } catch (e: Exception) {
            LogUtil.logInfo("[PPGeoSharedPreferences][setRegisteredCircleGeofenceList] error : " + e.localizedMessage)
        }
    }

    /**
     * Clear the registered geofence info
     *
     *
     * 登録済みジオフェンス情報のクリア
     *
     * @param context context
     */
    fun clearRegisteredCircleGeofenceList(context: Context) {
        try {
            LogUtil.logInfo("[PPGeoSharedPreferences][clearRegisteredCircleGeofenceList] 登録済みサークルジオ情報リストをクリア.")
            SharedPrefsAccessor.removeKey(context, "pp_geo_data", "pp_registered_geofence_list")
        } catch (e: Exception) {
            LogUtil.logInfo("[PPGeoSharedPreferences][clearRegisteredCircleGeofenceList] error : " + e.localizedMessage)
        }
    }

    /**
     * Get the circular geofence monitoring list
     *
     *
     * 円形ジオフェンス監視リストの取得
     *
     * @param context context
     * @return [JSONArray] Circular geofence monitoring list
     */
    fun getCircleGeoMonitoringList(context: Context): JSONArray {
        try {
            val geoIdList = SharedPrefsAccessor.getString(
                context, "pp_geo_data",
                "pp_circle_geo_left_monitoring_list"
            )
            if (!TextUtils.isEmpty(geoIdList)) {
                return JSONArray(geoIdList!!)
            }
        } catch (e: Exception) {
            LogUtil.logInfo("[PPGeoSharedPreferences][getCircleGeoMonitoringList] error : " + e.localizedMessage)
        }
        return JSONArray()
    }

    /**
     * Set the circular geofence monitoring list
     *
     *
     * 円形ジオフェンス監視リストの設定
     *
     * @param context context
     * @param geoArray     Registered geofence list
     */
    fun setCircleGeoMonitoringList(context: Context, geoArray: JSONArray?) {
        // Unlike the registered list, an empty non-null array is accepted here and stored as "[]".
        if (geoArray == null) {
            return
        }
        try {
            LogUtil.logInfo("[PPGeoSharedPreferences][setCircleGeoMonitoringList] 監視対象(予定)サークルジオリスト : " + geoArray.toString(3))
            val saveArray = JSONArray()
            for (i in 0 until geoArray.length()) {
                val circleRegion = geoArray.getJSONObject(i)
                // The string geo_id is parsed to an Int. A non-numeric id or an entry without
                // "geo_id" throws, the catch below logs it, and nothing is saved for the whole
                // list.
                val geoId = Integer.valueOf(circleRegion.getString("geo_id"))
                // Only regions whose id exists in the area data are kept. For example, if ids "3"
                // and "8" arrive and only 3 is known, just the geo_id 3 entry is saved.
                if (GeoAreaDataOperator.hasGeoAreaId(context, geoId)) {
                    saveArray.put(circleRegion)
                }
            }
            LogUtil.logInfo("[PPGeoSharedPreferences][setCircleGeoMonitoringList] 監視対象(確定)サークルジオリスト : " + saveArray.toString(3))
            SharedPrefsAccessor.putString(
                context, "pp_geo_data",
                "pp_circle_geo_left_monitoring_list", saveArray.toString()
            )
        } catch (e: Exception) {
            LogUtil.logInfo("[PPGeoSharedPreferences][setCircleGeoMonitoringList] error : " + e.localizedMessage)
        }
    }

    /**
     * ジオフェンス存在フラグを設定する
     */
    fun setGeofenceExist(context: Context, isGeofenceTargetExist: Boolean) {
        // This flag is written only by its callers; nothing in this object derives it from the
        // list contents.
        SharedPrefsAccessor.putBoolean(
            context, "pp_geo_data",
            "pp_geofence_exist", isGeofenceTargetExist
        )
    }

    /**
     * ジオフェンス存在フラグを取得する
     */
    fun getGeofenceExist(context: Context): Boolean {
        // モニタリング対象のジオフェンスが存在するか（1件以上のジオフェンス　　true: 1件以上 false: 0件）
        return SharedPrefsAccessor.getBoolean(
            context,
            "pp_geo_data", "pp_geofence_exist"
        )
    }

    /**
     * Delete the target list of circular geofence monitoring
     *
     *
     * 円形ジオフェンス監視対象リストの削除
     *
     * @param context    context
     * @param deleteArray Registered segment information list for deletion
     */
    private fun deleteCircleGeoMonitoringList(context: Context, deleteArray: JSONArray) {
        try {
            LogUtil.logInfo("[PPGeoSharedPreferences][deleteCircleGeoMonitoringList] 削除JSONArray : $deleteArray")

            // 現在の監視リスト(_left_monitoring_list)を取得
            val currentListArray = getCircleGeoMonitoringList(context)
            // With nothing stored there is nothing to remove, so the method returns without
            // writing.
            if (currentListArray.length() == 0) {
                LogUtil.logInfo("[PPGeoSharedPreferences][deleteCircleGeoMonitoringList] 監視リストは空.")
                return
            }

            // 現在のリストから削除対象を取り除いた新しいリストを作成
            val newArray = JSONArray()
            for (i in 0 until currentListArray.length()) {
                val monitoringCircleGeo = currentListArray.getJSONObject(i)
                val monitoringGeoId = monitoringCircleGeo.getString("geo_id")
                var needAdd = true
                // Each monitoring entry is checked against every entry to delete, comparing geo_id
                // as strings, so "07" and "7" do not match.
                for (j in 0 until deleteArray.length()) {
                    val deleteCircleGeo = deleteArray.getJSONObject(j)
                    val deleteGeoId = deleteCircleGeo.getString("geo_id")
                    if (monitoringGeoId == deleteGeoId) {
                        needAdd = false
                        break
                    }
                }
                // 削除対象に含まれていなかったものだけ新しい配列に追加
                if (needAdd) {
                    newArray.put(monitoringCircleGeo)
                }
            }
            // The list is only saved when at least one entry was removed. For example, three
            // monitored entries with one match give 2 != 3, so it saves. The save goes through
            // setCircleGeoMonitoringList, which filters the remaining ids against the area data
            // again.
            if (newArray.length() != currentListArray.length()) {
                // 削除設定対象があった場合のみ新しい配列を保存
                setCircleGeoMonitoringList(context, newArray)
            }
        } catch (e: Exception) {
            LogUtil.logInfo("[PPGeoSharedPreferences][deleteCircleGeoMonitoringList] error : " + e.localizedMessage)
        }
    }

    /**
     * Delete the geofence monitoring current target array list (if there is no match, do not delete)
     *
     *
     * ジオフェンス監視現在対象配列リストから削除（ない場合は削除しない）
     *
     * @param context context
     * @param deleteGeoIDList geo IDs to delete
     */
    fun deleteCircleGeoMonitoringWithGeoId(context: Context, deleteGeoIDList: List<String>?) {
        // A null or empty id list is a no-op and leaves the stored monitoring list untouched.
        if (deleteGeoIDList == null || deleteGeoIDList.isEmpty()) {
            return
        }
        try {
            LogUtil.logInfo("[PPGeoSharedPreferences][deleteCircleGeoMonitoringWithGeoId] 削除リスト : $deleteGeoIDList")

            // 現在の監視リスト(_left_monitoring_list)を取得
            val currentListArray = getCircleGeoMonitoringList(context)
            // An empty or unparsable stored list ends the method here without writing.
            if (currentListArray.length() == 0) {
                LogUtil.logInfo("[PPGeoSharedPreferences][deleteCircleGeoMonitoringWithGeoId] 監視リストは空.")
                return
            }

            // 現在のリストから削除対象を取り除いた新しいリストを作成
            val newArray = JSONArray()
            for (i in 0 until currentListArray.length()) {
                val monitoringCircleGeo = currentListArray.getJSONObject(i)
                val monitoringGeoId = monitoringCircleGeo.getString("geo_id")
                var needAdd = true
                // The ids are matched as plain strings against each entry's "geo_id", the same way
                // deleteCircleGeoMonitoringList matches them.
                for (deleteGeoId in deleteGeoIDList) {
                    if (monitoringGeoId == deleteGeoId) {
                        needAdd = false
                        break
                    }
                }
                // 削除対象に含まれていなかったものだけ新しい配列に追加
                if (needAdd) {
                    newArray.put(monitoringCircleGeo)
                }
            }
            // As in deleteCircleGeoMonitoringList, the list is rewritten only when something was
            // removed, and the rewrite also drops ids that are unknown to the area data.
            if (newArray.length() != currentListArray.length()) {
                // 削除設定対象があった場合のみ新しい配列を保存
                setCircleGeoMonitoringList(context, newArray)
            }
        } catch (e: Exception) {
            LogUtil.logInfo("[PPGeoSharedPreferences][deleteCircleGeoMonitoringWithGeoId] error : " + e.localizedMessage)
        }
    }

    /**
     * Delete the geofence related keys
     *
     *
     * ジオフェンスに関係するキーを削除
     *
     * @param context context
     */
    fun clearGeofenceData(context: Context) {
        // Both JSON lists are removed, but the pp_geofence_exist flag is left as it is.
        SharedPrefsAccessor.removeKey(context, "pp_geo_data", "pp_registered_geofence_list")
        SharedPrefsAccessor.removeKey(context, "pp_geo_data", "pp_circle_geo_left_monitoring_list")
    }
}
