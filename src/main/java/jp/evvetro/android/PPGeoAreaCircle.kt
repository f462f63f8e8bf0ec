/*
 * Circular geo area defined by a centre Location and an integer radius, which are parcelled after
 * the base fields.
 */
package jp.evvetro.android

import android.location.Location
import android.os.Parcel
import android.os.Parcelable

/**
 * 円形ジオエリア情報
 */
class PPGeoAreaCircle : PPGeoArea {
    /** 中心点ロケーション  */
    val geoAreaLocation: Location
    /** 半径  */
    val radius: Int

    constructor(geoAreaID: String, geoAreaName: String, tags: List<PPGeoAreaTag>, geoAreaLocation: Location, radius: Int) : super(geoAreaID, geoAreaName, tags) {
        this.geoAreaLocation = geoAreaLocation
        this.radius = radius
    }

    /**
     * The base constructor consumes ID, tags and name first, so the centre and radius follow in
     * the same order that writeToParcel appends them.
     */
    private constructor(`in`: Parcel) : super(`in`) {
        this.geoAreaLocation = `in`.readValue(Location::class.java.classLoader) as Location
        this.radius = `in`.readInt()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        // writeValue tags the Location with its type, so readValue can rebuild it with the
        // Location class loader.
        dest.writeValue(this.geoAreaLocation)
        dest.writeInt(this.radius)
    }

    /** 円Parcelable Creator  */
    companion object {

        /**
         * JvmField exposes CREATOR as a static field, which Parcelable reconstruction looks up by
         * that name.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<PPGeoAreaCircle> = object : Parcelable.Creator<PPGeoAreaCircle> {
            override fun createFromParcel(`in`: Parcel): PPGeoAreaCircle {
                return PPGeoAreaCircle(`in`)
            }

            override fun newArray(size: Int): Array<PPGeoAreaCircle?> {
                return arrayOfNulls(size)
            }
        }
    }
}
