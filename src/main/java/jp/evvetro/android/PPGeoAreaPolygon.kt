/*
 * Polygon geo area whose shape is a list of apex Locations, written after the base fields.
 */
package jp.evvetro.android

import android.location.Location
import android.os.Parcel
import android.os.Parcelable

/**
 * 多角形ジオエリア情報
 */
class PPGeoAreaPolygon : PPGeoArea {
    /** 頂点の一覧  */
    val apexLocationList: List<Location>

    constructor(geoAreaID: String, geoAreaName: String, tags: List<PPGeoAreaTag>, apexLocationList: List<Location>) : super(geoAreaID, geoAreaName, tags) {
        this.apexLocationList = apexLocationList
    }

    /**
     * The vertex list is read with Location.CREATOR to match writeTypedList, and the order of the
     * apexes is kept through the parcel.
     */
    private constructor(`in`: Parcel) : super(`in`) {
        this.apexLocationList = `in`.createTypedArrayList(Location.CREATOR)!!
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeTypedList(this.apexLocationList)
    }

    /** 多角形Parcelable Creator  */
    companion object {

        /**
         * Static CREATOR needed to rebuild PPGeoAreaPolygon; readValue in PPGeoAreaResult reaches
         * it through the concrete class name recorded in the parcel.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<PPGeoAreaPolygon> = object : Parcelable.Creator<PPGeoAreaPolygon> {
            override fun createFromParcel(`in`: Parcel): PPGeoAreaPolygon {
                return PPGeoAreaPolygon(`in`)
            }

            override fun newArray(size: Int): Array<PPGeoAreaPolygon?> {
                return arrayOfNulls(size)
            }
        }
    }
}
