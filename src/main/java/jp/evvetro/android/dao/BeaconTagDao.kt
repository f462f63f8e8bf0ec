/*
 * Reads, inserts and deletes rows of the beacon_tag_data table as BeaconTag entities, building
 * each SQL string from the prefixes that BaseDao supplies. Lookups turn each cursor row into a
 * BeaconTag. Inserts pass one list of string values per tag to the inherited insertStatement
 * helper. Deletes remove every row of a given kind.
 */
package jp.evvetro.android.dao

import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import jp.evvetro.android.data.entity.BeaconTag
import java.util.Locale

class BeaconTagDao(dbArg: SQLiteDatabase) : BaseDao(dbArg, "beacon_tag_data") {

    /**
     * This is rebuilt on every read. It appends eight column names and eight placeholders to the
     * inherited insert prefix, so the column order here sets the order in which values are bound.
     */
    private val insertSql: String
        get() = insertSql() + " (" +
                "_beacon_data_id" + "," +
                "_beacon_tag_id" + "," +
                "_beacon_tag_name" + "," +
                "_beacon_kind" + "," +
                "_ng_flag" + "," +
                "_created" + "," +
                "_update_class" + "," +
                "_modified" + ") " +
                " VALUES(?,?,?,?,?,?,?,?);"

    fun findTagsByColumn(whereColumn: String, id: String): List<BeaconTag>? {
        // The id is escaped with sqlEscapeString and compared with nocase. A lookup for "ab12"
        // therefore also matches a stored "AB12", which fits insertTags upper-casing
        // _beacon_data_id.
        val sql = selectAllSql() + " WHERE " + whereColumn + " = " + DatabaseUtils.sqlEscapeString(id) + " COLLATE nocase;"
        var beaconTagList: List<BeaconTag> = ArrayList()

        var cursor: Cursor? = null
        try {
            cursor = query2(sql)
            // When there are no rows, the result is an empty list, not null.
            if (!cursor!!.moveToFirst()) {
                return beaconTagList
            }
            val count = cursor.count
            if (count != 0) {
                var index = 0
                // Reads exactly count rows and moves the cursor forward once per pass. Every
                // column is found by name, so the order of columns in the table does not matter.
                while (index < count) {
                    val beaconTag = BeaconTag()
                    beaconTag.beaconDataId = cursor.getString(cursor.getColumnIndex("_beacon_data_id"))
                    beaconTag.beaconTagId = cursor.getString(cursor.getColumnIndex("_beacon_tag_id"))
                    beaconTag.beaconTagName = cursor.getString(cursor.getColumnIndex("_beacon_tag_name"))
                    beaconTag.beaconKind = cursor.getString(cursor.getColumnIndex("_beacon_kind"))
                    beaconTag.id = cursor.getInt(cursor.getColumnIndex("_id"))
                    beaconTag.created = cursor.getString(cursor.getColumnIndex("_created"))
                    beaconTag.modified = cursor.getString(cursor.getColumnIndex("_modified"))
                    beaconTag.ngFlag = cursor.getInt(cursor.getColumnIndex("_ng_flag"))
                    beaconTag.updateClass = cursor.getString(cursor.getColumnIndex("_update_class"))
                    (beaconTagList as ArrayList<BeaconTag>).add(beaconTag)
                    cursor.moveToNext()
                    ++index
                }
                return beaconTagList
            }
        } finally {
            // Runs on every exit path, including the early empty return and any exception.
            cursor?.close()
        }
        // 先頭に移動できたが件数が0の場合
        return null
    }

    fun insertTags(tags: List<BeaconTag>) {
        val beaconTagList = ArrayList<List<String>>()

        for (beaconTag in tags) {
            val beaconTagValues = ArrayList<String>()
            val beaconDataId = beaconTag.beaconDataId
            // Upper-cased with Locale.ENGLISH so the result does not depend on the device locale:
            // "ab12" is stored as "AB12".
            beaconTagValues.add(beaconDataId.uppercase(Locale.ENGLISH))
            beaconTagValues.add(beaconTag.beaconTagId)
            beaconTagValues.add(beaconTag.beaconTagName)
            beaconTagValues.add(beaconTag.beaconKind)
            // Every tag inserted through this method gets "1" for _ng_flag.
            beaconTagValues.add("1")
            beaconTagList.add(beaconTagValues)
        }

        val sql = insertSql
        // The canonical class name is passed to insertStatement as its label.
        val methodName = this.javaClass.canonicalName!!
        insertStatement(sql, beaconTagList, methodName)
    }

    fun deleteByKind(beaconKind: String) {
        // Deletes all rows whose _beacon_kind equals the escaped argument. This match is
        // case-sensitive, unlike findTagsByColumn, which uses nocase.
        val sql = StringBuilder(deleteSql()).append(" WHERE ").append("_beacon_kind").append("=").append(DatabaseUtils.sqlEscapeString(beaconKind)).append(";")
        val mDatabaseStatement =  database.compileStatement(sql.toString())
        try {
            mDatabaseStatement.execute()
        } finally {
            // The statement is closed even if execute throws.
            mDatabaseStatement.close()
        }
    }
}
