/*
 * Base for geo areas that holds ID, name and tags and exposes them as a "geoarea" element.
 * Subclasses add shape data and their own CREATOR.
 */
package jp.evvetro.android

import android.os.Parcel
import android.os.Parcelable

/**
 * ジオエリア情報
 */
abstract class PPGeoArea : Parcelable, PPElementInf {
    /** ジオエリアID  */
    val geoAreaID: String // ジオエリアID
    /** ジオエリア名  */
    val geoAreaName: String // ジオエリア名
    /** ジオエリアタグ一覧  */
    val tags: List<PPGeoAreaTag>

    constructor(geoAreaID: String, geoAreaName: String, tags: List<PPGeoAreaTag>) {
        this.geoAreaID = geoAreaID
        this.tags = tags
        this.geoAreaName = geoAreaName
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them (ID, tags, name); changing one
     * side alone corrupts the parcel.
     */
    protected constructor(`in`: Parcel) {
        this.geoAreaID = `in`.readString()!!
        this.tags = `in`.createTypedArrayList(PPGeoAreaTag.CREATOR)!!
        this.geoAreaName = `in`.readString()!!
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.geoAreaID)
        dest.writeTypedList(this.tags)
        dest.writeString(this.geoAreaName)
    }

    /**
     * Fixed kind string marking this element as a geo area.
     */
    override val kind : String
        get() = "geoarea"

    override val id : String
        get() = geoAreaID

}
