/*
 * Keeps S3 object listings in the table passed to BaseDao as "s3_file_data". insertAll writes a
 * batch of key, last-modified and size rows with a fixed NG flag. getAll reads those three fields
 * back into S3Content objects. hasTable decides its answer from the first column of the
 * tableExistsSql query. dropTable runs the superclass's delete statement. All SQL text comes from
 * the BaseDao helpers, so this class only adds columns, terminators and bound values.
 */
package jp.evvetro.android.dao

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import jp.evvetro.android.data.entity.S3Content
import jp.evvetro.android.util.LogUtil

class S3ListDataDao : BaseDao {

    internal constructor(dbArg: SQLiteDatabase) : super(dbArg, "s3_file_data")

    fun insertAll(bdEntityList: List<S3Content>) {
        // Seven columns and seven placeholders. Each row built below supplies values only for the
        // first four, in this column order; the rest are not set here. Adding a column means
        // keeping the column list, the placeholders and the bound values aligned.
        val insertSql = StringBuilder(insertSql())
                .append(" (")
                .append("_s3_key").append(",")
                .append("_file_last_modified").append(",")
                .append("_file_size").append(",")
                .append("_ng_flag").append(",")
                // _created before _update_class: the order appendMetadata binds them in
                .append("_created").append(",")
                .append("_update_class").append(",")
                .append("_modified")
                .append(")")
                .append(" VALUES(?,?,?,?,?,?,?);").toString()
        val bindArgsList = ArrayList<MutableList<Any?>>()
        for (bundle in bdEntityList) {
            // Values are bound by position. The NG flag is always the string "1", whatever the
            // entity holds.
            val innerList = ArrayList<Any?>()
            innerList.add(bundle.s3Key)
            innerList.add(bundle.fileLastModified)
            innerList.add(bundle.fileSize)
            // NGフラグ
            innerList.add("1")
            bindArgsList.add(innerList)
        }
        insertTransaction(insertSql, bindArgsList, this::class.java.canonicalName!!)
    }

    /**
     * S3リストデータテーブル存在確認
     *
     * @return true:存在する false:存在しない
     */
    fun hasTable(): Boolean {
        // Only the string "1" in the first column of the first row gives true. Because "1" is also
        // the starting value, an empty result or a caught exception makes the method return true
        // as well.
        var isNew = "1"

        var c: Cursor? = null
        try {
            c = query2(tableExistsSql())
            if (c!!.moveToFirst() && 0 < c.count) {
                // 存在する場合のみ内容をチェック
                isNew = c.getString(0)
            }
        } catch (e: Exception) {
            // A failure is only logged and is not rethrown, so the caller still gets a Boolean.
            LogUtil.logException(
                    "[PPS3ListDataDAO][isExistingS3ListDataTable] : " + e.message, e)
        } finally {
            c?.close()
        }
        return isNew == "1"
    }

    /**
     * S3リストデータ全取得
     *
     * @return S3リストデータリスト
     */
    fun getAll(): List<S3Content> {
        var cursor: Cursor? = null
        val s3ListDataList: MutableList<S3Content> = ArrayList()
        try {
            // Unlike hasTable, errors here are not caught and reach the caller. The finally block
            // still closes the cursor, including on the early empty return.
            cursor = query2(selectAllSql())
            val count = cursor.count
            LogUtil.logInfo("[PPS3ListDataDAO][getAllS3ListData] S3リストデータ数: " + count)

            // データが存在しない場合
            if (0 == count) {
                return s3ListDataList
            }

            // データを取得
            while (cursor.moveToNext()) {
                // The cursor starts before the first row, so moveToNext visits every row from the
                // first. Only key, last-modified and size are read; _ng_flag and the metadata
                // columns are not carried into S3Content.
                val s3ListData = S3Content()
                s3ListData.s3Key = cursor.getString(cursor.getColumnIndex("_s3_key"))
                s3ListData.fileLastModified = cursor.getString(cursor.getColumnIndex("_file_last_modified"))
                s3ListData.fileSize = cursor.getString(cursor.getColumnIndex("_file_size"))
                s3ListDataList.add(s3ListData)
            }
        } finally {
            cursor?.close()
        }
        return s3ListDataList
    }

    /**
     * S3リストデータテーブル削除
     */
    fun dropTable() {
        // The helper's delete statement is used with only a terminator appended, so no WHERE
        // condition limits it. It is compiled, executed once and closed in finally.
        val sql = StringBuilder().append(deleteSql()).append(";").toString()
        var statement: SQLiteStatement? = null
        try {
            statement = database.compileStatement(sql)
            statement!!.execute()
        } finally {
            statement?.close()
        }

    }
}
