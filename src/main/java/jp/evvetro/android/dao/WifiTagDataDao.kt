/*
 * Writes and reads tag rows in wifi_tag_data, the table that WifiDataDao joins on _wifi_id to
 * attach tags to access points. insertTags writes rows with _ng_flag 1, and getTagName only
 * matches rows with that flag.
 */
package jp.evvetro.android.dao

import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import jp.evvetro.android.data.entity.TagRecord

class WifiTagDataDao : BaseDao {

    constructor(dbArg: SQLiteDatabase) : super(dbArg, "wifi_tag_data")

    /**
     * Lists seven columns followed by seven placeholders. insertTags fills its value lists in this
     * column order, starting from _wifi_id.
     */
    private fun buildInsertSql(): String {
        return StringBuilder(insertSql())
                .append(" (")
                .append("_wifi_id").append(",")
                .append("_wifi_tag_id").append(",")
                .append("_wifi_tag_name").append(",")
                .append("_ng_flag").append(",")
                .append("_created").append(",")
                .append("_update_class").append(",")
                .append("_modified")
                .append(") ")
                .append(" VALUES(?,?,?,?,?,?,?);")
                .toString()
    }

    /**
     * Tag保存処理.
     * @param tags : Tagリスト
     */
    @Throws(Throwable::class)
    fun insertTags(tags: List<TagRecord>) {
        // Each record becomes its wifi id, tag id and tag name, followed by an _ng_flag of 1 so
        // that getTagName can find it.
        val params = ArrayList<List<*>>()
        for (record in tags) {
            val list = ArrayList<Any?>()
            list.add(record.wifiId)
            list.add(record.tagId)
            list.add(record.tagName)
            list.add("1")
            params.add(list)
        }
        val sql = buildInsertSql()
        insertStatement(sql, params, javaClass.canonicalName!!)
    }

    /**
     * タグIDでタグ名を問い合わせ.
     * @param tagId タグID
     * @return タグ名
     */
    fun getTagName(tagId: String): String? {
        // The tag id is quoted by sqlEscapeString, so t1 gives _wifi_tag_id = 't1'. If several
        // rows share the id, the first row the cursor returns supplies the name; if none match,
        // the method returns null.
        val sql = StringBuilder()
        sql.append("SELECT ")
                .append("_wifi_tag_name")
                .append(" FROM ").append(tableName)
                .append(" WHERE ").append("_ng_flag").append(" = 1")
                .append(" AND ").append("_wifi_tag_id").append(" = ")
                .append(DatabaseUtils.sqlEscapeString(tagId))
                .append(" ;")

        val c = database.rawQuery(sql.toString(), null)
        return try {
            if (c.moveToFirst()) {
                c.getString(c.getColumnIndex("_wifi_tag_name"))
            } else {
                null
            }
        } finally {
            c.close()
        }
    }

    /**
     * テーブルの削除.
     */
    fun dropTable() {
        // Runs the SQL from BaseDao.deleteSql() once, closing the statement even if execution
        // throws.
        val sql = StringBuilder(deleteSql()).append(";")
        val statement = database.compileStatement(sql.toString())
        try {
            statement.execute()
        } finally {
            statement.close()
        }
    }
}
