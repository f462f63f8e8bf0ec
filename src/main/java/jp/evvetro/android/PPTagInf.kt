/*
 * Gives what's needed to locate a tag's notice list. A null event leaves out the event folder, as
 * in PPiBeaconTag.
 */
package jp.evvetro.android

/**
 * A detected tag that a notice list is kept for: the notice list lies under
 * notice/<targetTagDir>/<tagId>[/<event>]/, and element is what the tag was detected on.
 */
interface PPTagInf {
    val tagId: String
    val event: String?
    val targetTagDir: String
    val element: PPElementInf?
}
