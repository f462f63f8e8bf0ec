/*
 * Keeps local S3 records keyed by file type in "s3_file_local". insert adds a row of type, key and
 * last-modified time, and getByType reads the first row of a type into S3ListLocalEntity,
 * including its _id. updateById rewrites key and time for that id, and deleteByType removes every
 * row of a type. A caller can look a type up, then update the returned id; the type of a row is
 * never changed after insert.
 */
package jp.evvetro.android.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import jp.evvetro.android.data.entity.S3ListLocalEntity
import jp.evvetro.android.data.entity.S3Content
import jp.evvetro.android.util.LogUtil

class S3ListLocalDao : BaseDao {

    internal constructor(dbArg: SQLiteDatabase) : super(dbArg, "s3_file_local")

    /**
     * S3リストローカル挿入
     *
     * @param fileType 対応ファイル種別
     * @param entity   S3リストデータ
     * @return 登録結果
     */
    fun insert(fileType: String, entity: S3Content): Long {
        // セット
        val values = ContentValues()
        values.put("_file_type", fileType)
        values.put("_s3_key", entity.s3Key)
        values.put("_file_last_modified", entity.fileLastModified)

        // The result is whatever BaseDao.insert returns for these values. No file size is stored
        // in this table, unlike s3_file_data.
        return insert(values, this::class.java.canonicalName!!)
    }

    /**
     * S3リストローカル更新
     *
     * @param id      更新キー
     * @param entity 更新対象のEntity
     */
    fun updateById(id: Int, entity: S3Content) {
        // セット
        val values = ContentValues()
        values.put("_s3_key", entity.s3Key)
        values.put("_file_last_modified", entity.fileLastModified)
        // The id goes in as a bound string argument. _file_type is not in the values, so the row
        // keeps the type it was inserted with.
        update(values, "_id = ?", arrayOf(id.toString()), this::class.java.canonicalName!!)
    }

    /**
     * S3リストローカル取得(ファイル種別検索)
     *
     * @param fileType 対応ファイル種別
     * @return S3リストローカルデータ、存在しない場合はnull
     */
    fun getByType(fileType: String): S3ListLocalEntity? {
        // SQL作成
        val sql = StringBuilder()
        sql.append(selectAllSql())
        // The type is inlined as an SQL literal. sqlEscapeString wraps it in single quotes and
        // doubles any quote inside, e.g. a'b becomes 'a''b'.
        sql.append(" WHERE ").append("_file_type").append(" = ")
                .append(DatabaseUtils.sqlEscapeString(fileType)).append(";")
        // The full SQL, including the type value, goes to the info log.
        LogUtil.logInfo("[PPS3ListLocalDAO][getS3ListLocalByType] "
                + "SQL:$sql")

        var cursor: Cursor? = null
        var s3ListLocal: S3ListLocalEntity? = null
        try {
            cursor = query2(sql.toString())

            // No match gives null. With several matches, only the first row the cursor returns is
            // used and the rest are ignored.
            if (0 == cursor!!.count) {
                return null
            }

            if (cursor.moveToFirst()) {
                s3ListLocal = S3ListLocalEntity()
                s3ListLocal.id = cursor.getInt(cursor.getColumnIndex("_id"))
                s3ListLocal.fileType = cursor.getString(cursor.getColumnIndex("_file_type"))
                s3ListLocal.s3Key = cursor.getString(cursor.getColumnIndex("_s3_key"))
                s3ListLocal.fileLastModified = cursor.getString(cursor.getColumnIndex("_file_last_modified"))
            }
        } finally {
            cursor?.close()
        }
        return s3ListLocal
    }

    /**
     * S3リストローカル削除(ファイル種別削除)
     *
     * @param fileType 対応ファイル種別
     */
    fun deleteByType(fileType: String) {
        // This uses the same escaped literal as getByType, so no arguments are passed to delete2.
        // Every row of that type is targeted.
        val whereStr = StringBuilder("_file_type")
                .append(" = ")
                .append(DatabaseUtils.sqlEscapeString(fileType))
                .toString()

        delete2(whereStr, null)
    }

}
