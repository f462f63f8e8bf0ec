/*
 * Keeps SDK credentials and a device UUID in one process-wide instance, caching each value in a
 * field and persisting it through CommonSharedPreferences. Each getter returns the cached field
 * when it is set and otherwise reads the matching preference key, so a value saved by an earlier
 * process is still found after a restart. The UUID is resolved when the instance is built. The
 * preference copy is checked first, then a per-package file on external storage, and each must
 * pass validation; a random UUID is generated only when neither passes. The chosen value is
 * written back to the other store. Callers reach the instance through getInstance, which uses the
 * same companion lock as the getters.
 */
package jp.evvetro.android.config

import android.content.Context
import android.os.Build
import android.text.TextUtils
import java.util.UUID
import jp.evvetro.android.util.FileUtil
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.util.PackageUtil
import jp.evvetro.android.appconfig.CommonSharedPreferences
import jp.evvetro.android.validation.Validator
import jp.evvetro.android.validation.factory.UuidValidatorFactory
import jp.evvetro.android.validation.factory.ValidatorFactory

/**
 * PPSDKの設定情報を管理するクラス
 */
class PPSDKConfig private constructor(context: Context) {

    /**
     * 認証キー
     */
    private var authKey: String? = null

    /**
     * アクセスキーID
     */
    private var accessKeyId: String? = null

    /**
     * シークレットアクセスキー
     */
    private var secretAccessKey: String? = null

    /**
     * セッショントークン
     */
    private var sessionToken: String? = null

    /**
     * 有効期限
     */
    private var expiration: String? = null

    /**
     * UUID
     */
    private var uuid: String? = null

    /**
     * コンテキスト
     */
    private var context: Context = context

    /**
     * Resolves the UUID eagerly, so getUuid normally returns the cached value without touching
     * storage.
     */
    init {
        initUuid()
    }

    /**
     * authKey ゲッター
     * @return SDK認証キー
     */
    fun getAuthKey(): String? {
        // The lock is the companion-level object, so this read is serialized with getInstance,
        // setCredentials and every other synchronized getter in the process.
        synchronized(lock) {
            // すでに設定されている場合はそれを返す
            if (authKey != null) {
                // A non-null cached field is returned even if the preference holds something else.
                // A null field falls through to the stored value.
                return authKey
            }
            // 共有プリファレンスから取得
            return CommonSharedPreferences.getString(context, "app_auth_key")
        }
    }

    /**
     * authKey セッター
     * @param ppAuthKey SDK認証キー
     */
    fun setAuthKey(ppAuthKey: String?) {
        // Updates the in-memory copy and then persists it under the same key the getter reads, so
        // a later process finds it through the fallback path.
        authKey = ppAuthKey
        CommonSharedPreferences.setString(context, "app_auth_key", ppAuthKey)
    }

    /**
     * 認証情報設定
     * @param accessKeyId アクセスキーID
     * @param secretAccessKey シークレットアクセスキー
     * @param sessionToken セッショントークン
     * @param expiration 有効期限
     */
    fun setCredentials(accessKeyId: String, secretAccessKey: String, sessionToken: String, expiration: String) {
        // Holding the lock across all four setters means a synchronized getter cannot run between
        // them and see a mix of old and new credential fields.
        synchronized(lock) {
            setAccessKeyId(accessKeyId)
            setSecretAccessKey(secretAccessKey)
            setSessionToken(sessionToken)
            setExpiration(expiration)
        }
    }

    /**
     * accessKeyId ゲッター
     * @return アクセスキーID
     */
    fun getAccessKeyId(): String? {
        synchronized(lock) {
            if (accessKeyId != null) {
                return accessKeyId
            }
            // The key string must stay identical to the one written in setAccessKeyId, or the
            // fallback read will miss the stored value.
            return CommonSharedPreferences.getString(context, "access_key_id")
        }
    }

    /**
     * accessKeyId セッター
     * @param accessKeyId
     */
    fun setAccessKeyId(accessKeyId: String?) {
        this.accessKeyId = accessKeyId
        CommonSharedPreferences.setString(context, "access_key_id", accessKeyId)
    }

    /**
     * sessionToken ゲッター
     * @return セッショントークン
     */
    fun getSessionToken(): String? {
        synchronized(lock) {
            if (sessionToken != null) {
                return sessionToken
            }
            return CommonSharedPreferences.getString(context, "session_token")
        }
    }

    /**
     * sessionToken セッター
     * @param sessionToken
     */
    fun setSessionToken(sessionToken: String?) {
        this.sessionToken = sessionToken
        CommonSharedPreferences.setString(context, "session_token", sessionToken)
    }

    /**
     * secretAccessKey ゲッター
     * @return シークレットアクセスキー
     */
    fun getSecretAccessKey(): String? {
        synchronized(lock) {
            if (secretAccessKey != null) {
                return secretAccessKey
            }
            return CommonSharedPreferences.getString(context, "secret_access_key")
        }
    }

    /**
     * secretAccessKey セッター
     * @param secretAccessKey
     */
    fun setSecretAccessKey(secretAccessKey: String?) {
        this.secretAccessKey = secretAccessKey
        CommonSharedPreferences.setString(context, "secret_access_key", secretAccessKey)
    }

    /**
     * expiration ゲッター
     * @return 有効期限
     */
    fun getExpiration(): String? {
        synchronized(lock) {
            if (expiration != null) {
                return expiration
            }
            return CommonSharedPreferences.getString(context, "expiration")
        }
    }

    /**
     * expiration セッター
     * @param expiration
     */
    fun setExpiration(expiration: String?) {
        this.expiration = expiration
        CommonSharedPreferences.setString(context, "expiration", expiration)
    }

    /**
     * uuidの取得
     * 未設定の場合は設定処理を行う。
     * @return uuid UUID
     */
    fun getUuid(): String? {
        // initUuid runs again only while the field is still null. Once it is set, the cached value
        // is returned as-is.
        synchronized(lock) {
            if (uuid == null) {
                initUuid()
            }
            return uuid
        }
    }

    /**
     * uuid をSDカードに保存する。
     * @param uuid UUID
     */
    private fun saveUuidToSdCard(uuid: String) {
        // SDカードのパーミッションチェック
        if (Build.VERSION.SDK_INT >= 17
            && PackageUtil.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")
            && PackageUtil.hasPermission(context, "android.permission.READ_EXTERNAL_STORAGE")
        ) {
            // Writing needs API level 17 or higher and both storage permissions. If any check
            // fails, nothing is written and no error is reported.
            val path: String? = FileUtil.getExternalStoragePath("/EvveTro/")
            if (TextUtils.isEmpty(path)) {
                return
            }
            // The file name is the app package name plus a fixed suffix, so each host app using
            // this code in the same directory gets its own file.
            val fileWriteFlag: Boolean = FileUtil.writeLineToFile(
                PackageUtil.getAppPackageName(context) + "_ppsdk.txt",
                path!!,
                uuid,
                false
            )
            LogUtil.logInfo("[PPSDKConfig] [setPPUUIDPref] SDカードに保存:" + uuid + ", 書き込み可否:" + fileWriteFlag)
        }
    }

    /**
     * uuid をSDカードから取得する。
     * @return SDカードに保存されているuuidを返却する。uuidが存在しない場合はnullを返す。
     */
    private fun readUuidFromSdCard(): String? {
        // Stays null when the version or permission checks fail, so initUuid treats a missing
        // permission the same as a missing file.
        var sdCardUuid: String? = null
        // SDカードのパーミッションチェック
        if (Build.VERSION.SDK_INT >= 17
            && PackageUtil.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")
            && PackageUtil.hasPermission(context, "android.permission.READ_EXTERNAL_STORAGE")
        ) {
            val path: String? = FileUtil.getExternalStoragePath("/EvveTro/")
            if (TextUtils.isEmpty(path)) {
                return null
            }
            val allLineData: List<String>? = FileUtil.loadAllFileData(
                PackageUtil.getAppPackageName(context) + "_ppsdk.txt",
                path!!
            )
            // Only the first line is taken as the UUID. A missing file, an empty list and a blank
            // first line all give null.
            if (allLineData == null || allLineData.isEmpty() || TextUtils.isEmpty(allLineData[0])) {
                return null
            }
            sdCardUuid = allLineData[0]
        }
        return sdCardUuid
    }

    /**
     * PPUUIDの設定
     * プリファレンス、SDカードの順に検証済みのUUIDを探し、どちらにも無い場合は新規生成する。
     * 採用したUUIDはもう一方の保存先にも保存する。
     */
    private fun initUuid() {
        // The same factory and validator are used for both stored candidates, so they are checked
        // by the same rule.
        val checkListener: ValidatorFactory = UuidValidatorFactory()
        val verifier = Validator()

        // プリファレンスからpp_uuidを取得
        var uuidByPreference: String? = null
        // Only the preference read is wrapped. An exception there is printed, and resolution
        // continues with the storage file.
        try {
            uuidByPreference = CommonSharedPreferences.getUuid(context)
            if (uuidByPreference != null) {
                // バリデート判定
                val checked: Boolean =
                    verifier.validate(
                        context,
                        checkListener,
                        uuidByPreference
                    )
                if (!checked) {
                    uuidByPreference = null
                }
            } else {
                uuidByPreference = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // ＳＤカードからpp_uuidを取得
        var uuidBySdCard = readUuidFromSdCard()
        // A file value that fails validation is treated as absent, just like a missing file.
        if (uuidBySdCard == null || !verifier.validate(context, checkListener, uuidBySdCard)) {
            uuidBySdCard = null
        }

        // The preference copy takes priority. Example: the preference holds a valid A and the file
        // holds B, so A is used and written over B in the file.
        if (!TextUtils.isEmpty(uuidByPreference)) {
            LogUtil.logInfo("[PPSDKConfig][setPPUuid] UUIDはプリファレンスの値を使用 : $uuidByPreference")
            uuid = uuidByPreference
            // SDカードに保存
            saveUuidToSdCard(uuidByPreference!!)
        } else if (!TextUtils.isEmpty(uuidBySdCard)) {
            LogUtil.logInfo("[PPSDKConfig][setPPUuid] UUIDはSDカードの値を使用 : $uuidBySdCard")
            uuid = uuidBySdCard
            // プリファレンス保存
            CommonSharedPreferences.setPpUuid(context, uuidBySdCard!!)
        } else {
            // 新規生成
            val generatedUuid: String = generateUuid()
            LogUtil.logInfo("[PPSDKConfig][setPPUuid] UUIDを新規生成 : $generatedUuid")
            // A new random UUID is written to both stores, so the next resolution finds it in the
            // preference first.
            uuid = generatedUuid
            // SDカードに保存
            saveUuidToSdCard(generatedUuid)
            // プリファレンス保存
            CommonSharedPreferences.setPpUuid(context, generatedUuid)
        }
    }

    /**
     * UUIDを生成する
     * @return UUID
     */
    private fun generateUuid(): String {
        // java.util.UUID gives a random (version 4) UUID in the standard 36-character hyphenated
        // form.
        return UUID.randomUUID().toString()
    }

    companion object {

        /**
         * インスタンス
         */
        private var instance: PPSDKConfig? = null

        /**
         * SDKバージョンコード
         */
        private val sdkVersionCode: Int = Integer.valueOf("12501")

        /**
         * ロック
         */
        private val lock = Any()

        /**
         * SDKバージョンコードを返す
         * @return SDKバージョンコード
         */
        fun getSdkVersionCode(): Int {
            return sdkVersionCode
        }

        /**
         * インスタンスを返す。生成済みの場合はコンテキストを差し替える。
         * @param context コンテキスト
         * @return インスタンス
         */
        fun getInstance(context: Context): PPSDKConfig {
            // The first call builds the instance. Later calls keep the same instance and its
            // cached values but swap in the newest application context, which later preference and
            // storage access uses.
            synchronized(lock) {
                if (instance == null) {
                    // Storing the application context rather than the passed one keeps a passed
                    // Activity from being held by this long-lived object.
                    instance = PPSDKConfig(context.applicationContext)
                } else {
                    instance!!.context = context.applicationContext
                }
                return instance as PPSDKConfig
            }
        }
    }
}
