/*
 * Identifies an iBeacon by UUID, major and minor; the given name and tags are stored in the
 * inherited fields.
 */
package jp.evvetro.android

import android.text.TextUtils

class PPAppleiBeacon(
    val uuid: String,
    val major: Int,
    val minor: Int,
    name: String?,
    tags: List<PPiBeaconTag>?
) : PPiBeacon() {

    init {
        this.name = name
        this.tags = tags
    }

    /**
     * A UUID made only of digits yields an empty ID; otherwise, for example, "ABC", 1, 2 gives
     * "ABC_1_2".
     */
    override val beaconID: String
        get() = if (TextUtils.isDigitsOnly(uuid)) ""
        else uuid + "_" + major + "_" + minor

    companion object {
        private const val serialVersionUID = 1L
    }

}
