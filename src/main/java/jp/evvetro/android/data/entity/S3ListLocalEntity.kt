/*
 * Matches S3Content on s3Key and fileLastModified, with fileType as the extra key and id as the
 * row number.
 */
package jp.evvetro.android.data.entity

/**
 * The S3 file last saved locally for one file type (table s3_file_local): its key and last
 * modified time, compared with the bucket's list to see whether the file changed.
 */
class S3ListLocalEntity {
    var id: Int = 0
    var fileType: String? = null
    var s3Key: String? = null
    var fileLastModified: String? = null
}
