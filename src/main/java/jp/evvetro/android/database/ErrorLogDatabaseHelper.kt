/*
 * Owns the error log database at version 1. It has a single error_log_data table that records
 * device, SDK and error state for each entry, plus two counters defaulting to 0 and the shared
 * common columns. A synchronized getOrCreate makes the directory and then lazily builds one shared
 * helper. onUpgrade is empty and there is no onDowngrade override, so opening a file with a higher
 * stored version throws from SQLiteOpenHelper's default.
 */
package jp.evvetro.android.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase

/**
 * PPErrorLogDataBaseHelper
 */
internal class ErrorLogDatabaseHelper private constructor(context: Context) : AbstractPpDatabaseHelper(context, "/ppsdk2/db/errorLog.ppdb", null, 1) {

    /**
     * Every column except the two counters is TEXT NOT NULL with no default, so an insert that
     * leaves any of them out fails the constraint.
     */
    private val errorLogTableSql: String
        get() = StringBuilder().append("CREATE TABLE ").append("error_log_data").append(" ( ").append(AbstractPpDatabaseHelper.getPrimaryKeyColumnSql()).append("_send_log_fault_count INTEGER NOT NULL DEFAULT '0', ").append("_duplicate_log_count INTEGER NOT NULL DEFAULT '0', ").append("_sdk_version TEXT NOT NULL, ").append("_random TEXT NOT NULL, ").append("_app_key TEXT NOT NULL, ").append("_pp_uuid TEXT NOT NULL, ").append("_package_name TEXT NOT NULL, ").append("_log_create_time TEXT NOT NULL, ").append("_log_create_date TEXT NOT NULL, ").append("_sdk_version_code TEXT NOT NULL, ").append("_location_state TEXT NOT NULL, ").append("_sdk_push_state TEXT NOT NULL, ").append("_bluetooth_state TEXT NOT NULL, ").append("_wifi_state TEXT NOT NULL, ").append("_network_state TEXT NOT NULL, ").append("_sdk_started TEXT NOT NULL, ").append("_beacon_started TEXT NOT NULL, ").append("_geo_started TEXT NOT NULL, ").append("_wifi_started TEXT NOT NULL, ").append("_total_storage TEXT NOT NULL, ").append("_free_storage TEXT NOT NULL, ").append("_stack_trace TEXT NOT NULL, ").append("_error_code TEXT NOT NULL, ").append("_error_name TEXT NOT NULL, ").append("_error_message TEXT NOT NULL, ").append(AbstractPpDatabaseHelper.getCommonColumnsSql()).append(" ); ").toString()

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(errorLogTableSql)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object ErrorLogDatabaseHelperFactory {

        private var instance: ErrorLogDatabaseHelper? = null

        @Synchronized
        fun getOrCreate(context: Context): ErrorLogDatabaseHelper? {
            // Returns null while the directory cannot be made. Once set, the same helper is
            // returned on every later call.
            if (null == instance && AbstractPpDatabaseHelper.ensureDatabaseDirectory(context, "/ppsdk2/db/errorLog.ppdb")) {
                instance = ErrorLogDatabaseHelper(context)
            }

            return instance
        }
    }
}
