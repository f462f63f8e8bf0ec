/*
 * Keeps the SDK's stored app config and detection lists in step with a remote S3 list, through one
 * shared instance. requestS3List loads the stored S3 list records from the database into the
 * in-memory RequestInfo cache. When the configured interval has passed, it fetches the list again,
 * reloads the records and updates the app config if its key or modification time differs from what
 * was last applied. startScheduledUpdates then runs the beacon, PP beacon, geo and WiFi fetch
 * steps for each detection feature that is started. Each fetch compares the cached entry with a
 * per-type local record and saves the entry after a successful download, so the same version is
 * not fetched twice. All methods share the context and the RequestInfo cache, so loadS3ListData
 * has to run before any should or fetch method reads the cache.
 */
package jp.evvetro.android.manager

import android.content.Context
import android.text.TextUtils
import jp.evvetro.android.config.PPSDKConfig
import jp.evvetro.android.control.PPGeoAreaController
import jp.evvetro.android.beacon.db.BeaconDataBaseOperator
import jp.evvetro.android.beacon.db.BeaconDbOperator
import jp.evvetro.android.beacon.db.GeoAreaDataOperator
import jp.evvetro.android.beacon.db.S3ListDataBaseOperator
import jp.evvetro.android.beacon.db.WifiDataRepository
import jp.evvetro.android.data.entity.S3Content
import jp.evvetro.android.data.entity.S3ListLocalEntity
import jp.evvetro.android.network.NetworkParamsEditor
import jp.evvetro.android.request.PPBeaconListRequest
import jp.evvetro.android.request.BeaconListRequest
import jp.evvetro.android.request.GeoAreaListRequest
import jp.evvetro.android.request.S3ListDataRequest
import jp.evvetro.android.request.WifiListRequest
import jp.evvetro.android.tasks.PPAppConfigManager
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.util.NetworkUtil
import jp.evvetro.android.appconfig.AppConfigPreferences
import jp.evvetro.android.appconfig.BatchPrefs
import jp.evvetro.android.appconfig.PermissionPreferences

/**
 * Singleton pattern
 */

internal class PPS3Manager private constructor(mContext: Context) {

    /**
     * getInstance replaces this through setContext each time it is called on an existing instance,
     * so the database, preference and request calls use the context of the latest caller.
     */
    private var context: Context
    /**
     * In-memory cache of the matched S3 list entries and timestamps. loadS3ListData fills it, and
     * the should and fetch methods read it.
     */
    private var requestInfo: RequestInfo
        /**
         * S3リクエスト時の補助情報クラス.
         */
        private class RequestInfo {

            /**
             * DBから各リストデータを取得した時間.
             */
            var lastFetchTime: Long = 0

            /**
             * S3リクエストを投げた最終日.
             */
            var lastCheckTime: Long = 0

            /**
             * True when the last database read found the per-device debug app config key. It is
             * passed to updateAppConfig.
             */
            var debugAppConfig = false

            /**
             * Holds the debug entry when one exists, otherwise the normal app config entry, and
             * null when neither was found.
             */
            var appConfigData: S3Content? = null

            /**
             * These list entries are matched by exact s3Key. A null entry makes the matching
             * should method return false, so that list is not downloaded.
             */
            var beaconListData: S3Content? = null

            var ppBeaconListData: S3Content? = null

            var geoListData: S3Content? = null

            var wifiListData: S3Content? = null
        }

    /**
     * Joins the fixed prefix, the auth key and the path, so the path must start with "/". For
     * example, "/wifi/wifi_list.json.gz" becomes "manager_v2/app_key/" + authKey +
     * "/wifi/wifi_list.json.gz".
     */
    private fun buildS3Path(path: String?): String {
        return ("manager_v2/app_key/" +
                PPSDKConfig.getInstance(context).getAuthKey()
                + path)
    }

    /**
     * A null context is ignored, so the previously stored context stays in use.
     */
    private fun setContext(context: Context?) {
        if (context != null) {
            this.context = context
        }
    }

    /**
     * DBに保存しているS3リスト情報の取得・設定.
     */
    private fun loadS3ListData(forceReFetch: Boolean) {
        LogUtil.logInfo("[PPS3Manager][setS3ListData]: $forceReFetch")
        // Reads every stored S3 list record and sorts it into requestInfo by key. The read is
        // skipped when the previous successful read was less than five minutes ago, unless
        // forceReFetch is set.
        val currentTime = System.currentTimeMillis()
        var isCleared = false
        if (requestInfo == null) {
            LogUtil.logInfo("[PPS3Manager][setS3ListData] mRequestInfoがメモリクリア.")
            requestInfo = RequestInfo()
            isCleared = true
        }
        LogUtil.logInfo("[PPS3Manager] currentTime: " + currentTime
                + ", s3ListRequest: " + requestInfo.lastCheckTime)

        // DBからの再取得することを強制するかどうか(S3リストリクエスト直後であるかどうか)
        if (!isCleared && 0L != requestInfo.lastFetchTime) {
            val threshold = 300000L
            // The threshold is 300000 ms, or 5 minutes. With lastFetchTime 1,000,000, a call at
            // 1,200,000 returns early. A call at 1,400,000 reloads because it is past 1,300,000. A
            // call at 900,000 reloads because the clock went backwards. forceReFetch reloads in
            // every case.
            if (currentTime <= (requestInfo.lastFetchTime + threshold)
                && currentTime >= requestInfo.lastFetchTime
                && !forceReFetch
            ) {
                // NOT再取得するが[時系列どおり]である.
                // (S3リクエスト直後ではない、まだ前回のDB取得から5分経っていない & 前取得日から時間が進んでいる).
                LogUtil.logInfo("[PPS3Manager] DBから再取得しない.")
                return
            }
        }

        // lastFetchTime is set only at the end of this block, so a read that throws is attempted
        // again on the next call.
        try {
            val s3ListDataList = S3ListDataBaseOperator.getAll(context)
            // A null result returns without touching the cache or lastFetchTime.
            if (null == s3ListDataList) {
                LogUtil.logInfo("[PPS3Manager] DBから取得したS3リスト情報 is null.")
                return
            }
            LogUtil.logInfo("[PPS3Manager] DBから取得したS3リスト情報: " + s3ListDataList.size)

            // The debug path puts the device UUID inside the key, so a debug app config applies
            // only to the device whose UUID it names.
            var debugAppConfigPath =
                "/" + PPSDKConfig.getInstance(context).getUuid() + "/app_config.json.gz"
            debugAppConfigPath = buildS3Path(debugAppConfigPath)
            val appConfigPath =
                buildS3Path("/app_config.json.gz")
            val beaconListPath =
                buildS3Path("/beacon/beacon_list.json.gz")
            val ppBeaconListPath = buildS3Path(
                "/beacon/ppbeacon_list.json.gz"
            )
            val geoListPath = buildS3Path(
                "/geoarea/geoarea_list.json.gz"
            )
            val wifiListPath = buildS3Path(
                "/wifi/wifi_list.json.gz"
            )
            LogUtil.logInfo("[PPS3Manager] デバッグ用AppConfigパス: $debugAppConfigPath")
            LogUtil.logInfo("[PPS3Manager] AppConfigパス: $appConfigPath")
            LogUtil.logInfo("[PPS3Manager] iBeaconリストパス: $beaconListPath")
            LogUtil.logInfo("[PPS3Manager] PPBeaconリストパス: $ppBeaconListPath")
            LogUtil.logInfo("[PPS3Manager] ジオリストパス: $geoListPath")
            LogUtil.logInfo("[PPS3Manager] WiFiリストパス: $wifiListPath")
            var isDebugAppConfig = false
            // The entries are cleared before matching, so a record that is no longer in the
            // database drops out of the cache instead of keeping its old value.
            requestInfo.appConfigData = null
            requestInfo.beaconListData = null
            requestInfo.ppBeaconListData = null
            requestInfo.geoListData = null
            requestInfo.wifiListData = null


            // Records whose key matches none of the six paths are ignored. If two records share a
            // key, the later one in the list wins.
            for (s3ListData in s3ListDataList) {
                LogUtil.logInfo("[PPS3Manager][setS3ListData] s3 key : " + s3ListData.s3Key)

                // 各情報を格納.
                if (debugAppConfigPath == s3ListData.s3Key) {
                    // 端末デバッグ用appconfig
                    requestInfo.appConfigData = s3ListData
                    // The flag stops a normal app config record later in the list from replacing
                    // the debug one.
                    isDebugAppConfig = true
                    continue
                }
                if (appConfigPath == s3ListData.s3Key) {
                    // 通常のappconfig
                    if (isDebugAppConfig) {
                        // 端末デバッグ用を優先
                        LogUtil.logInfo("[PPS3Manager] debug用AppConfigを優先")
                        continue
                    }
                    requestInfo.appConfigData = s3ListData
                    continue
                }
                if (beaconListPath == s3ListData.s3Key) {
                    requestInfo.beaconListData = s3ListData
                    continue
                }
                if (ppBeaconListPath == s3ListData.s3Key) {
                    requestInfo.ppBeaconListData = s3ListData
                    continue
                }
                if (geoListPath == s3ListData.s3Key) {
                    requestInfo.geoListData = s3ListData
                    continue
                }
                if (wifiListPath == s3ListData.s3Key) {
                    requestInfo.wifiListData = s3ListData
                    continue
                }
            }
            // The flag is copied only after the whole list is scanned, because the debug record
            // can appear anywhere in it.
            requestInfo.debugAppConfig = isDebugAppConfig
            LogUtil.logInfo(
                "------------------- S3情報 DB取得情報 -------------------"
            )
            val appConfigDate = requestInfo.appConfigData
            if (null != appConfigDate) {
                LogUtil.logInfo(
                    "[PPS3Manager] appConfigDate: "
                            + appConfigDate.fileLastModified
                )
            }
            val beaconListDate = requestInfo.beaconListData
            if (null != beaconListDate) {
                LogUtil.logInfo(
                    "[PPS3Manager] beaconListDate: "
                            + beaconListDate.fileLastModified
                )
            }
            val ppbeaconListDate = requestInfo.ppBeaconListData
            if (null != ppbeaconListDate) {
                LogUtil.logInfo(
                    "[PPS3Manager] ppbeaconListDate: "
                            + ppbeaconListDate.fileLastModified
                )
            }
            val geoListDate = requestInfo.geoListData
            if (null != geoListDate) {
                LogUtil.logInfo(
                    "[PPS3Manager] geoListDate: "
                            + geoListDate.fileLastModified
                )
            }
            val wifiListDate = requestInfo.wifiListData
            if (null != wifiListDate) {
                LogUtil.logInfo(
                    "[PPS3Manager] wifiListDate: "
                            + wifiListDate.fileLastModified
                )
            }
            LogUtil.logInfo(
                "[PPS3Manager] isDebugAppConfig: "
                        + requestInfo.debugAppConfig
            )
            LogUtil.logInfo(
                "------------------- S3情報 DB取得情報 -------------------"
            )
            // Stores the time taken at the start of this call. That time is the base of the
            // five-minute window.
            requestInfo.lastFetchTime = currentTime
        } catch (e: Exception) {
            LogUtil.logInfo("[PPS3Manager] S3ListData DB関連でエラー:" + e.message)
            // DBからのデータ取得失敗。なんの情報も取れなかっただけなので無視.
        }
    }

    /**
     * S3リスト情報とDB定義されているレコードが異なっているかどうか.
     *
     * @param type         比較するリスト種別
     * @param s3ListData   S3リスト情報
     * @return true: 異なっている or ローカルに保存されていない
     * false: 同一 or 判定できない
     */
    private fun isFileChanged(type: String?, s3ListData: S3Content?): Boolean {
        // An empty type or a missing entry means the change cannot be judged, so it counts as
        // unchanged and nothing is downloaded.
        if (TextUtils.isEmpty(type) || null == s3ListData) {
            return false
        }
        try {
            // Reads the per-type local record that saveS3ListLocal writes after a successful
            // download.
            val dbListData: S3ListLocalEntity? = S3ListDataBaseOperator.getLocalByType(context, type!!)
            if (dbListData == null) {
                LogUtil.logInfo("[PPS3Manager][isChangeFile] ローカルに保存する[$type]が存在しないので更新.")
                // No local record for this type means nothing has been applied yet, so the list is
                // downloaded.
                return true
            }
            LogUtil.logInfo(
                "------------------- S3情報とローカル反映情報 比較 -------------------"
            )
            LogUtil.logInfo("[PPS3Manager][isChangeFile] ------------------------ : $type")
            LogUtil.logInfo("[PPS3Manager][isChangeFile] s3ListData.s3Key:" + s3ListData.s3Key)
            LogUtil.logInfo(
                "[PPS3Manager][isChangeFile] s3ListData.fileLastModified:"
                        + s3ListData.fileLastModified
            )
            LogUtil.logInfo("[PPS3Manager][isChangeFile] -----------")
            LogUtil.logInfo("[PPS3Manager][isChangeFile] dbEntity.s3Key:" + dbListData.s3Key)
            LogUtil.logInfo(
                "[PPS3Manager][isChangeFile] dbEntity.fileLastModified:"
                        + dbListData.fileLastModified
            )
            LogUtil.logInfo("[PPS3Manager][isChangeFile] ------------------------ : $type")
            LogUtil.logInfo(
                "------------------- S3情報とローカル反映情報 比較 -------------------"
            )
            // The file counts as changed if either the key or the last-modified value differs. For
            // example, the same key with S3 value "A" and stored value "B" gives true.
            return !((s3ListData.s3Key == dbListData.s3Key)
                    && (s3ListData.fileLastModified == dbListData.fileLastModified))
        } catch (e: Exception) {
            // An exception falls through to the final return false, so a failed comparison skips
            // the download.
            LogUtil.logInfo(e.localizedMessage)
        }
        return false
    }

    /**
     * 最新のS3リスト情報をローカルDBに保存.
     *
     * @param type　　　   保存するリスト種別
     * @param s3ListData   S3リスト情報
     */
    private fun saveS3ListLocal(type: String?, s3ListData: S3Content) {
        // Registers a new row when the type has none, otherwise updates that row by id, so each
        // type keeps a single record. The result is only logged, and a failed save makes
        // isFileChanged report a change on the next run.
        val dbListData: S3ListLocalEntity? = S3ListDataBaseOperator.getLocalByType(context, type!!)
        val result: Boolean
        var logMsg: String?
        if (null == dbListData) {
            // ローカルDBに登録
            logMsg = "[PPS3Manager][saveS3ListLocal] DB登録:"
            result = S3ListDataBaseOperator.registerLocal(context, type!!, s3ListData)
        } else {
            // ローカルDBを更新
            logMsg = "[PPS3Manager][saveS3ListLocal] DB更新:"
            result = S3ListDataBaseOperator.updateLocal(context, dbListData.id, s3ListData)
        }
        LogUtil.logInfo("$logMsg$type, result:$result")
    }

    /**
     * S3リスト情報をリクエストすべきかの判定処理群
     */
    /**
     * 引数のコンテキストから設定されている間隔もとにS3リスト情報を再リクエストすべきかを判定する.
     *
     * @return true:リクエストする
     * false:リクエストしない
     */
    private fun shouldFetchS3List(): Boolean {
        // The in-memory lastCheckTime is used first. The persisted time from BatchPrefs is the
        // fallback, for when the in-memory value is still 0, for example on a new instance.
        val currentTime = System.currentTimeMillis()
        val lastTime = if (0L != requestInfo.lastCheckTime) {
            requestInfo.lastCheckTime
        } else {
            BatchPrefs.getS3ListRequestTime(context)
        }
        LogUtil.logInfo(
            ("[isGetS3List]"
                    + " currentTime:" + currentTime
                    + ", lastTime:" + lastTime
                    + ", interval: " + AppConfigPreferences.getS3ListUpdateInterval(context))
        )
        // A fetch is due if no time was ever recorded, if the interval has passed, or if the clock
        // is earlier than the last time. With lastTime 1,000,000 and interval 3,600,000, a call at
        // 4,600,001 returns true, a call at 2,000,000 returns false and a call at 500,000 returns
        // true.
        return (0L == lastTime
                || currentTime > (lastTime + AppConfigPreferences.getS3ListUpdateInterval(context))
                || currentTime < lastTime)
    }

    /**
     * アプリ情報が更新されるべきかを判定.
     *
     * @return true　　: 更新するべきである
     * false　:更新する必要がない
     */
    private fun shouldUpdateAppConfig(): Boolean {
        // S3リスト情報のキャッシュ情報とDB値の比較.
        val appConfigData = requestInfo.appConfigData
        // The S3 list named no app config, so nothing can be compared or downloaded.
        if (appConfigData == null) {
            LogUtil.logInfo(
                "[PPS3Manager][isUpdateAppConfig]" +
                        " S3リスト情報にAppConfigが存在しないため、更新/取得しない."
            )
            return false
        }
        // A status code of -1 forces the update even when the version comparison would report no
        // change.
        val noRawAppConfig = -1 == AppConfigPreferences.getStatusCode(
            context
        )
        return (noRawAppConfig
                || isFileChanged(
            "appconfig",
            appConfigData
        ))
    }

    /**
     * iBeaconリストが更新されるべきかを判定.
     *
     * @return true　　: 更新するべきである
     * false　:更新する必要がない
     */
    private fun shouldUpdateBeaconList(): Boolean {
        // S3リスト情報のキャッシュ情報とDB値の比較.
        val beaconListData = requestInfo.beaconListData
        if (beaconListData == null) {
            LogUtil.logInfo(
                ("[PPS3Manager][isUpdateBeaconList]"
                        + " S3リスト情報に iビーコンリスト が存在しないため、更新/取得しない.")
            )
            return false
        }
        // The list is downloaded only when the beacon table exists and the version differs. A
        // missing table blocks the update even for a new version.
        return (BeaconDbOperator.isBeaconDataTableExists(context)
                && isFileChanged(
            "beaconlist",
            requestInfo.beaconListData
        ))
    }

    /**
     * PPビーコンリストが更新されるべきかを判定.
     *
     * @return true　　: 更新するべきである
     * false　:更新する必要がない
     */
    private fun shouldUpdatePPBeaconList(): Boolean {
        // S3リスト情報のキャッシュ情報とDB値の比較.
        val ppBeaconListData = requestInfo.ppBeaconListData
        if (ppBeaconListData == null) {
            LogUtil.logInfo(
                ("[PPS3Manager][isUpdatePPBeaconList]" +
                        " S3リスト情報に PPビーコンリスト が存在しないため、更新/取得しない.")
            )
            return false
        }
        // This is the same rule as the iBeacon list, gated on the PP beacon table check.
        return (BeaconDataBaseOperator.isBeaconDataTableExisting(context)
                && isFileChanged(
            "ppbeaconlist",
            requestInfo.ppBeaconListData
        ))
    }

    /**
     * ジオリストが更新されるべきかを判定.
     *
     * @return true　　: 更新するべきである
     * false　:更新する必要がない
     */
    private fun shouldUpdateGeoList(): Boolean {
        // S3リスト情報のキャッシュ情報とDB値の比較.
        val geoListData = requestInfo.geoListData
        if (geoListData == null) {
            LogUtil.logInfo(
                ("[PPS3Manager][isUpdateGeoList]" +
                        " S3リスト情報に ジオリスト が存在しないため、更新/取得しない.")
            )
            return false
        }
        // This is gated on isGeoAreaEnabled as well as a version change.
        return (GeoAreaDataOperator.isGeoAreaEnabled(context)
                && isFileChanged(
            "geolist",
            requestInfo.geoListData
        ))
    }

    /**
     * Wifiリストが更新されるべきかを判定.
     *
     * @return true　　: 更新するべきである
     * false　:更新する必要がない
     */
    private fun shouldUpdateWifiList(): Boolean {
        // S3リスト情報のキャッシュ情報とDB値の比較.
        val wifiListData = requestInfo.wifiListData
        if (wifiListData == null) {
            LogUtil.logInfo(
                ("[PPS3Manager][isUpdateWifiList]" +
                        " S3リスト情報に Wifiリスト が存在しないため、更新/取得しない.")
            )
            return false
        }
        // This is gated on the WiFi table existing as well as a version change.
        return (WifiDataRepository.isExistingWifiDataTable(context)
                && isFileChanged(
            "wifilist",
            requestInfo.wifiListData
        ))
    }

    /**
     * 各処理のための取得処理群
     */
    /**
     * iBeacon情報をリクエストする.
     */
    private fun fetchBeaconList(): Boolean {
        // Returns true when no update is needed. False therefore means that a download was
        // attempted and failed.
        if (shouldUpdateBeaconList()) {
            val isBeaconRequestResult = BeaconListRequest(context).startApiRequest()
            LogUtil.logInfo("[PPS3Manager] iビーコンリスト取得結果: $isBeaconRequestResult")
            if (isBeaconRequestResult) {
                // The entry is saved only after a successful download, so a failed download is
                // tried again on the next run. The entry is non-null here because
                // shouldUpdateBeaconList returns false for a null entry.
                saveS3ListLocal(
                    "beaconlist",
                    requestInfo.beaconListData!!
                )
            } else {
                LogUtil.logInfo("[PPS3Manager] iビーコンリスト取得結果失敗したのでローカル保存しない")
            }
            return isBeaconRequestResult
        }
        LogUtil.logInfo("[PPS3Manager] iビーコンリスト更新不要")
        return true
    }

    /**
     * PPビーコンリクエスト情報をS3へリクエストする.
     */
    private fun fetchPPBeaconList(): Boolean {
        // Follows the same check, download and save sequence as fetchBeaconList, for the PP beacon
        // list.
        if (shouldUpdatePPBeaconList()) {
            val isPpBeaconRequestResult = PPBeaconListRequest(context).startApiRequest()
            LogUtil.logInfo("[PPS3Manager] PPビーコンリスト取得結果: $isPpBeaconRequestResult")
            if (isPpBeaconRequestResult) {
                saveS3ListLocal(
                    "ppbeaconlist",
                    requestInfo.ppBeaconListData!!
                )
            } else {
                LogUtil.logInfo("[PPS3Manager] PPビーコンリスト取得結果失敗したのでローカル保存しない")
            }
            return isPpBeaconRequestResult
        }
        LogUtil.logInfo("[PPS3Manager] PPビーコンリスト更新不要")
        return true
    }

    /**
     * ジオリクエスト情報をS3へリクエストする.
     */
    private fun fetchGeoList(): Boolean {
        LogUtil.logInfo("[PPS3Manager][requestGeoList]")
        if (shouldUpdateGeoList()) {
            // Unlike the beacon lists, the geo list is fetched through fetchGeoAreas.
            val isGeoRequestResult: Boolean = GeoAreaListRequest(context).fetchGeoAreas()
            LogUtil.logInfo("[PPS3Manager] ジオリスト取得結果: $isGeoRequestResult")
            if (isGeoRequestResult) {
                saveS3ListLocal("geolist", requestInfo.geoListData!!)
                // After the new version is recorded, repasteGeofence is called with the current
                // context.
                PPGeoAreaController.getInstance().repasteGeofence(context)
            } else {
                LogUtil.logInfo("[PPS3Manager] ジオリスト取得結果失敗したのでローカル保存しない")
            }
            return isGeoRequestResult
        }
        LogUtil.logInfo("[PPS3Manager] ジオリスト更新不要")
        return true
    }

    /**
     * WiFiリクエスト情報をS3へリクエストする.
     */
    private fun fetchWifiList(): Boolean {
        if (shouldUpdateWifiList()) {
            // Follows the same sequence as the other lists, using fetchWifiList. It is entered
            // only when shouldUpdateWifiList found a non-null entry.
            val isWifiRequestResult = WifiListRequest(context).fetchWifiList()
            LogUtil.logInfo("[PPS3Manager] Wifiリスト取得結果: $isWifiRequestResult")
            if (isWifiRequestResult) {
                saveS3ListLocal(
                    "wifilist",
                    requestInfo.wifiListData!!
                )
            } else {
                LogUtil.logInfo("[PPS3Manager] Wifiリスト取得結果失敗したのでローカル保存しない")
            }
            return isWifiRequestResult
        }
        LogUtil.logInfo("[PPS3Manager] Wifiリスト更新不要")
        return true
    }

    /**
     * S3リスト情報のリクエストを行う.
     */
    @Synchronized
    fun requestS3List(): Boolean {
        LogUtil.logInfo(
            "[PPS3Manager] startS3ListRequest =============== start ==================="
        )
        // Without a network connection the method returns false before any database read, and
        // startScheduledUpdates then stops.
        if (!NetworkUtil.isConnected(context)) {
            LogUtil.logInfo("[PPS3Manager] ネットワーク接続がないため処理終了.")
            return false
        }

        // DBに保存しているS3リスト情報の取得.
        loadS3ListData(false)
        if (shouldFetchS3List()) {
            // S3リスト情報取得.
            val s3ListRequest = S3ListDataRequest(context)
            // The !! on the auth key throws if no auth key is configured.
            val authKey = PPSDKConfig.getInstance(context).getAuthKey()
            s3ListRequest.setS3ListUrl(
                NetworkParamsEditor.getS3ListUrl(
                    authKey!!,
                    null
                )
            )
            val isS3ListRequestResult = s3ListRequest.fetchS3List(true)
            LogUtil.logInfo("[PPS3Manager] S3リスト情報取得結果: $isS3ListRequestResult")
            // The check time is recorded only on success, in memory and in BatchPrefs, so a failed
            // fetch is retried on the next call and a new instance still sees the last success.
            if (isS3ListRequestResult) {
                requestInfo.lastCheckTime = System.currentTimeMillis()
                BatchPrefs.setS3ListRequestTime(context, requestInfo.lastCheckTime)
                LogUtil.logInfo("[PPS3Manager] S3から情報を取得したのでメモリ展開情報を更新.")
                // The reload is forced because the fetch may have changed the stored records, and
                // the five-minute window would otherwise keep the old entries.
                loadS3ListData(true)
            }

            /*
             * 各データの取得.
             */
            if (shouldUpdateAppConfig()) {
                LogUtil.logInfo("[PPS3Manager] AppConfig更新開始")
                // This block runs even when the list fetch failed, using the entries already
                // cached. In SDK development builds it saves the app config key and modification
                // time and clears the raw app config before updating. A null value there throws
                // and is only logged.
                if (AppMeta.isSdkDevelop(context)) {
                    try {
                        AppConfigPreferences.saveAppConfigRequestInfo(
                            context,
                            requestInfo.appConfigData!!.s3Key!!,
                            requestInfo.appConfigData!!.fileLastModified!!
                        )
                        AppConfigPreferences.clearRawAppConfig(context)
                    } catch (e: Exception) {
                        LogUtil.logException(
                            "[PPS3Manager][startS3ListRequest] : "
                                    + e.message,
                            e
                        )
                    }
                }

                val appConfigManager: PPAppConfigManager =
                    PPAppConfigManager.getInstance(context)

                // debugAppConfig tells the manager whether the selected entry is the per-device
                // debug config.
                val isUpdateAppConfigResult =
                    appConfigManager.updateAppConfig(requestInfo.debugAppConfig)
                if (isUpdateAppConfigResult) {
                    LogUtil.logInfo("[PPS3Manager] AppConfig取得成功")
                    // Recording the applied version makes isFileChanged return false for it on
                    // later runs.
                    saveS3ListLocal(
                        "appconfig",
                        requestInfo.appConfigData!!
                    )
                } else {
                    LogUtil.logInfo("[PPS3Manager] AppConfig取得失敗")
                }
            } else {
                LogUtil.logInfo("[PPS3Manager] AppConfig更新不要")
            }


            LogUtil.logInfo(
                "[PPS3Manager] startS3ListRequest =============== end ==================="
            )
            // Returns true once the interval check has passed, even if the list fetch or the app
            // config update failed.
            return true
        }
        LogUtil.logInfo(
            "[PPS3Manager] 前回取得してから一定時間経過していないため、S3リスト情報を取得しない."
        )
        return false
    }

    /**
     * S3リスト取得&ファイル更新.
     */
    fun startScheduledUpdates() {
        LogUtil.logInfo(
            "[PPS3Manager][startScheduledUpdates] S3リスト&ファイル更新処理"
        )

        // 各種リスト取得
        if (!requestS3List()) {
            // リクエスト失敗なので終了
            return
        }
        // A remote stop, or an SDK service that has not started, skips every list download.
        if (PermissionPreferences.isRemoteStopPpsdk(context)
            || !PermissionPreferences.isServiceStarted(context)
        ) {
            LogUtil.logInfo(
                ("[PPS3Manager][startScheduledUpdates]"
                        + " リモート全停止 or SDKが起動していないため、以降の検知リスト取得判定を行わない.")
            )
            return
        }

        // 2. i/PPビーコンリスト.
        if (PermissionPreferences.isBeaconStarted(context)) {
            // The fetch results are ignored here. Each list is checked and downloaded on its own,
            // so one failure does not stop the others.
            fetchBeaconList()
            fetchPPBeaconList()
        } else {
            LogUtil.logInfo(
                ("[PPS3Manager][startScheduledUpdates]"
                        + " ビーコン検知は起動していないのでリスト更新不要.")
            )
        }

        // 3. ジオリスト.
        if (PermissionPreferences.isGeoareaStarted(context)) {
            fetchGeoList()
        } else {
            LogUtil.logInfo(
                ("[PPS3Manager][startScheduledUpdates]"
                        + " ジオ検知は起動していないのでリスト更新不要.")
            )
        }

        // 4. Wifiリスト.
        if (PermissionPreferences.isWifiStarted(context)) {
            fetchWifiList()
        } else {
            LogUtil.logInfo(
                ("[PPS3Manager][startScheduledUpdates]"
                        + " WiFi検知は起動していないのでリスト更新不要.")
            )
        }
    }

    /**
     * i/PPビーコンリストを更新する.
     */
    fun updateBeaconLists(): Boolean {
        // Both fetches run before the OR, because each result is stored in a val first. For
        // example, a failed iBeacon download (false) with no PP beacon update needed (true)
        // returns true.
        loadS3ListData(false)
        val iBeaconResult = fetchBeaconList()
        val ppBeaconResult = fetchPPBeaconList()
        return iBeaconResult || ppBeaconResult
    }

    /**
     * ジオリストを更新する.
     */
    fun requestGeoList(): Boolean {
        LogUtil.logInfo("[PPS3Manager][startGeoListRequest]")
        // Unlike requestS3List, this path checks neither the network nor the S3 list interval. It
        // uses whatever the cached or stored entries say.
        loadS3ListData(false)

        return fetchGeoList()
    }

    /**
     * Wifiリストを更新する.
     */
    fun requestWifiList(): Boolean {
        // Reuses the cached entries when they were read less than five minutes ago, then runs the
        // WiFi check and download.
        loadS3ListData(false)
        return fetchWifiList()
    }

    /**
     * AppConfigローカルDB削除処理.
     */
    fun resetAppConfigLocal() {
        // Removing the appconfig record makes isFileChanged report a change, so the next
        // requestS3List that passes the interval check downloads the app config again.
        val dbListData =
            S3ListDataBaseOperator.getLocalByType(
                context,
                "appconfig"
            )
        if (null != dbListData) {
            val result =
                S3ListDataBaseOperator.deleteLocalByType(
                    context,
                    "appconfig"
                )
            LogUtil.logInfo(
                ("[PPS3Manager][resetS3LocalAppConfigInfo]" +
                        " DBから削除:AppConfig, result:$result")
            )
        } else {
            LogUtil.logInfo(
                ("[PPS3Manager][resetS3LocalAppConfigInfo]" +
                        " DBにAppConfig情報がないため何もしない")
            )
        }
    }

    /**
     * コンストラクタ.
     *
     * @param mContext コンテキスト　アプリケーションコンテキスト
     */
    init {
        // Starts with an empty cache whose times are 0, so the first loadS3ListData reads the
        // database and shouldFetchS3List falls back to BatchPrefs.
        this.context = mContext
        this.requestInfo = RequestInfo()
    }

    companion object {
        /**
         * インスタンス.
         */
        private var instance: PPS3Manager? = null

        /**
         * インスタンス取得
         *
         * @param context コンテキスト
         * @return インスタンス
         */
        fun getInstance(context: Context): PPS3Manager {
            // The first call creates the instance with the given context. Later calls keep that
            // instance and only replace its context.
            if (instance == null) {
                instance = PPS3Manager(context)
            } else {
                instance!!.setContext(context)
            }
            return instance as PPS3Manager
        }
    }
}
