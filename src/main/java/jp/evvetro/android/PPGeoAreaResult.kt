/*
 * Parcelable snapshot of one session in a geo area: session ID, start and last-update times, dwell
 * time, status and the area itself. Fields are written and read in one fixed order, with Date,
 * enum and area objects going through writeValue and readValue. The area is held as the abstract
 * PPGeoArea, but Parcel records the concrete subclass, so a circle or polygon comes back as the
 * same type.
 */
package jp.evvetro.android

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

class PPGeoAreaResult : Parcelable {

    val geoAreaSessionID: String
    val startTime: Date
    val lastUpdateTime: Date
    val dwellTime: Long
    val status: PPGeoAreaResultStatus
    val ppGeoArea: PPGeoArea

    constructor(geoAreaSessionID: String, startTime: Date, lastUpdateTime: Date, dwellTime: Long, status: PPGeoAreaResultStatus, ppGeoArea: PPGeoArea) {
        this.geoAreaSessionID = geoAreaSessionID
        this.startTime = startTime
        this.lastUpdateTime = lastUpdateTime
        this.dwellTime = dwellTime
        this.status = status
        this.ppGeoArea = ppGeoArea
    }

    /**
     * Each read must follow the write order exactly; the casts throw if a value was written as
     * null or as another type.
     */
    private constructor(`in`: Parcel) {
        this.geoAreaSessionID = `in`.readString()!!
        this.startTime = `in`.readValue(Date::class.java.classLoader) as Date
        this.lastUpdateTime = `in`.readValue(Date::class.java.classLoader) as Date
        this.dwellTime = `in`.readLong()
        this.status = `in`.readValue(PPGeoAreaResultStatus::class.java.classLoader) as PPGeoAreaResultStatus
        this.ppGeoArea = `in`.readValue(PPGeoArea::class.java.classLoader) as PPGeoArea
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.geoAreaSessionID)
        dest.writeValue(this.startTime)
        dest.writeValue(this.lastUpdateTime)
        dest.writeLong(this.dwellTime)
        // The enum goes through writeValue as a Serializable value, not as an ordinal.
        dest.writeValue(this.status)
        dest.writeValue(this.ppGeoArea)
    }

    /** ジオエリアステータス定数  */
    enum class PPGeoAreaResultStatus {
        /** 滞在中  */
        PP_GEO_AREA_RESULT_STATUS_AT,
        /** 退出  */
        PP_GEO_AREA_RESULT_STATUS_LEFT,
        /** 侵入  */
        PP_GEO_AREA_RESULT_STATUS_INSIDE
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<PPGeoAreaResult> = object : Parcelable.Creator<PPGeoAreaResult> {
            override fun createFromParcel(`in`: Parcel): PPGeoAreaResult {
                return PPGeoAreaResult(`in`)
            }

            override fun newArray(size: Int): Array<PPGeoAreaResult?> {
                return arrayOfNulls(size)
            }
        }
    }
}
