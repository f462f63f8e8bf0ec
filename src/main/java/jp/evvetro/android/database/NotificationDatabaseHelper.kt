/*
 * Owns the notification database, now at version 3. Its single table tracks counts and times for
 * each notification. onCreate builds the version 3 schema directly, and onUpgrade adds the columns
 * that version 1 or 2 files lack. Downgrades are only logged. A synchronized getOrCreate keeps one
 * shared instance, which NotificationDaoFactory wraps into DAOs.
 */
package jp.evvetro.android.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import jp.evvetro.android.util.LogUtil

/**
 * NotificationDatabaseHelper
 */
internal class NotificationDatabaseHelper private constructor(context: Context) : AbstractPpDatabaseHelper(context, "/ppsdk2/db/notification.ppdb", null, 3) {

    /**
     * _notified_time and _reset_time allow null because rows upgraded from version 1 gain them
     * through ALTER TABLE with no value.
     */
    private val notificationTableSql: String
        get() = StringBuilder().append("CREATE TABLE ").append("notification_data").append(" ( ").append(AbstractPpDatabaseHelper.getPrimaryKeyColumnSql()).append("_notification_id TEXT NOT NULL, ").append("_notified_count INTEGER NOT NULL, ").append("_tag_id TEXT NOT NULL, ").append("_notified_time TEXT, ").append("_reset_time TEXT, ").append("_opened_count INTEGER NOT NULL, ").append(AbstractPpDatabaseHelper.getCommonColumnsSql()).append(" );").toString()

    override fun onCreate(db: SQLiteDatabase) {
        LogUtil.logInfo("[PPNotificationDataBaseHelper][onCreate]")
        db.execSQL(notificationTableSql)
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        LogUtil.logInfo("[PPNotificationDataBaseHelper][onDowngrade] oldVersion:" + oldVersion + " newVersion:" + newVersion)
    }

    /**
     * SQLiteOpenHelper runs this inside a transaction when the stored version is below 3, then
     * stores the new version. Each branch brings the file straight to version 3: oldVersion 1 adds
     * all three columns, and oldVersion 2 adds only _opened_count.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        LogUtil.logInfo("[PPNotificationDataBaseHelper][onUpgrade] oldVersion: " + oldVersion + " , newVersion: " + newVersion)
        // DB バージョン 1 からの更新
        if (oldVersion == 1 && newVersion >= 2) {
            val alter1 = StringBuilder()
            alter1.append("ALTER TABLE ").append("notification_data").append(" ADD COLUMN ").append("_notified_time").append(" TEXT").append("; ")

            val alter2 = StringBuilder()
            alter2.append("ALTER TABLE ").append("notification_data").append(" ADD COLUMN ").append("_reset_time").append(" TEXT").append("; ")

            // 開封カウント用のカラム
            val alter3 = StringBuilder()
            // SQLite accepts ADD COLUMN with NOT NULL only because a non-null DEFAULT is given.
            // Existing rows then read 0.
            alter3.append("ALTER TABLE ")
                    .append("notification_data")
                    .append(" ADD COLUMN ")
                    .append("_opened_count")
                    .append(" INTEGER NOT NULL")
                    .append(" DEFAULT 0; ")

            LogUtil.logInfo("[PPNotificationDataBaseHelper] alter3: " + alter3)

            // The statements run in order. If one throws, the later ones are skipped and the error
            // is only logged, so the open still completes.
            try {
                db.execSQL(alter1.toString())
                db.execSQL(alter2.toString())
                db.execSQL(alter3.toString())
            } catch (e: Exception) {
                LogUtil.logException("[PPNotificationDataBaseHelper][onUpgrade] : " + e.message, e)
            }

            // DB バージョン 2 からの更新
        } else if (oldVersion == 2 && newVersion >= 3) {
            // A version 2 file already has both time columns, so only the open count column is
            // added here.
            val alter1 = StringBuilder()
            alter1.append("ALTER TABLE ")
                    .append("notification_data")
                    .append(" ADD COLUMN ")
                    .append("_opened_count")
                    .append(" INTEGER NOT NULL")
                    .append(" DEFAULT 0; ")

            LogUtil.logInfo("[PPNotificationDataBaseHelper] alter: $alter1")

            try {
                db.execSQL(alter1.toString())
            } catch (e: Exception) {
                LogUtil.logException("[PPNotificationDataBaseHelper][onUpgrade] : " + e.message, e)
            }
        }
    }

    companion object NotificationDatabaseHelperFactory {

        /**
         * Null until a call finds or creates the database directory.
         */
        private var instance: NotificationDatabaseHelper? = null

        /**
         * DBHelperを取得する。
         * 存在しない場合は新規作成する。<br></br>
         * シングルトンパターン化
         * @param context context
         * @return DatabaseHelper
         */
        @Synchronized
        fun getOrCreate(context: Context): NotificationDatabaseHelper? {
            // The lock stops two threads from both seeing null and each building a helper, so all
            // callers share one helper and its connection.
            if (null == instance && AbstractPpDatabaseHelper.ensureDatabaseDirectory(context, "/ppsdk2/db/notification.ppdb")) {
                instance = NotificationDatabaseHelper(context)
            }

            return instance
        }
    }
}
