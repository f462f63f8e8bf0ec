/*
 * Geo-area tag with an ID, a name and an event string, optionally linked to a parent
 * PPGeoAreaResult so that element can reach that result's area. The link starts null and is set
 * afterwards through setParentGeoAreaResult. Parcelling carries the whole parent result along with
 * the tag.
 */
package jp.evvetro.android

import android.os.Parcel
import android.os.Parcelable

class PPGeoAreaTag : Parcelable, PPTagInf {

    val geoAreaTagID: String
    val geoAreaTagName: String
    /**
     * Null until setParentGeoAreaResult is called; element stays null until then.
     */
    private var parentGeoAreaResult: PPGeoAreaResult?
    override val event: String

    constructor(geoAreaTagID: String, geoAreaTagName: String, geoAreaEvent: String) {
        this.geoAreaTagID = geoAreaTagID
        this.geoAreaTagName = geoAreaTagName
        this.parentGeoAreaResult = null // 親参照(null)
        this.event = geoAreaEvent
    }

    private constructor(`in`: Parcel) {
        this.geoAreaTagID = `in`.readString()!!
        this.geoAreaTagName = `in`.readString()!!
        this.parentGeoAreaResult = `in`.readParcelable(PPGeoAreaResult::class.java.classLoader)
        this.event = `in`.readString()!!
    }

    fun setParentGeoAreaResult(parentGeoAreaResult: PPGeoAreaResult) {
        this.parentGeoAreaResult = parentGeoAreaResult
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.geoAreaTagID)
        dest.writeString(this.geoAreaTagName)
        // The parent may be null; writeParcelable and readParcelable both handle that case, and
        // the read order mirrors this write order.
        dest.writeParcelable(this.parentGeoAreaResult, flags)
        dest.writeString(this.event)
    }

    override val targetTagDir : String
        get() = "geoarea_tag_id"

    override val tagId : String
        get() = geoAreaTagID

    /**
     * Resolves to the parent result's area; for example, it is null for a freshly constructed tag.
     */
    override val element : PPElementInf?
        get() = parentGeoAreaResult?.ppGeoArea

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<PPGeoAreaTag> = object : Parcelable.Creator<PPGeoAreaTag> {
            override fun createFromParcel(`in`: Parcel): PPGeoAreaTag {
                return PPGeoAreaTag(`in`)
            }

            override fun newArray(size: Int): Array<PPGeoAreaTag?> {
                return arrayOfNulls(size)
            }
        }
    }
}
