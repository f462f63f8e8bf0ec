package jp.evvetro.android.util

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Properties

/**
 * プロパティ管理クラス.
 */
object PropertyUtil {

    /**
     * プロパティ値を取得.
     *
     * @param config プロパティ
     * @param key キー
     * @return プロパティ値
     * @hide for developers
     */
    fun getPropertyValue(config: Properties, key: String): String? {
        // Returns null when the key is absent, so that case can be told apart from a stored value.
        return if (config.containsKey(key)) config.getProperty(key) else null
    }

    /**
     * プロパティファイルの読み込み.
     *
     * @param fileName ファイル名
     * @param dirName パス
     * @param context コンテキスト
     * @return プロパティ
     * @hide for developers
     */
    @Synchronized
    fun loadProperties(fileName: String, dirName: String,
                       context: Context): Properties? {
        val p = Properties()
        try {
            // dirName is appended to the path as raw text, so it must begin with a separator. For
            // example, "/pp" gives ".../files/pp".
            val dir = File(context.filesDir.toString()
                    + dirName)
            // The directory is created even when only reading.
            dir.mkdirs()
            val file = File(dir, fileName)
            if (file.exists()) {
                // Malformed XML raises an IOException subclass and leads to null, the same as a
                // missing file.
                p.loadFromXML(FileInputStream(file))
            } else {
                LogUtil.logInfo("PPPropertyUtil#getProperties File($file) is not exists.")
                return null
            }
        } catch (e: IOException) {
            LogUtil.logError("getProperties", e)
            return null
        }
        return p
    }

    /**
     * プロパティファイルの保存.
     *
     * @param config プロパティ
     * @param fileName ファイル名
     * @param dirName パス
     * @param context コンテキスト
     * @hide for developers
     */
    @Synchronized
    fun storeProperties(config: Properties, fileName: String, dirName: String,
                        context: Context) {
        val dir = File(context.filesDir.toString()
                + dirName)
        dir.mkdirs()
        val file = File(dir, fileName)
        var fileOutputStream: FileOutputStream? = null
        try {
            // The whole file is overwritten. A failure is only logged, and the caller is not told.
            fileOutputStream = FileOutputStream(file)
            config.storeToXML(fileOutputStream, null)
        } catch (e: IOException) {
            LogUtil.logException("[PPPropertyUtil][storeXML] : " + e.message, e)
        } finally {
            try {
                fileOutputStream?.close()
            } catch (e: IOException) {
                LogUtil.logException("[PPPropertyUtil][storeXML] : " + e.message, e)
            }
        }
    }

    /**
     * プロパティの存在チェック.
     *
     * @param config プロパティ
     * @param key キー
     * @return true : 存在する
     * @hide for developers
     */
    fun hasProperty(config: Properties, key: String): Boolean {
        return config.containsKey(key)
    }
}
