/*
 * All three values, even the size, stay nullable strings that callers convert and null-check
 * themselves.
 */
package jp.evvetro.android.data.entity

/**
 * One object of the S3 bucket's list (ListObjectsV2 Contents): key, last modified and size, as
 * kept in table s3_file_data.
 */
class S3Content {
    var s3Key: String? = null
    var fileLastModified: String? = null
    var fileSize: String? = null
}
