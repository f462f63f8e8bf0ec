/*
 * Helpers that move objects through a Parcel or through Java serialization.
 */
package jp.evvetro.android.util

import android.os.Parcel
import android.os.Parcelable
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

internal object SerializationUtil {
    fun toParcel(obj: Parcelable): Parcel {
        val parcel = Parcel.obtain()
        obj.writeToParcel(parcel, 0)
        // Rewinds the parcel so the caller reads from the start; the caller owns the pooled Parcel
        // and should recycle it.
        parcel.setDataPosition(0)
        return parcel
    }

    @Throws(IOException::class, ClassNotFoundException::class)
    fun deepCopy(yum: Serializable?): Any? {
        if (yum == null) return null

        val bos = ByteArrayOutputStream()
        val oos = ObjectOutputStream(bos)
        // Writes the whole object graph to bytes and reads it back as a new, independent copy; any
        // non-serializable member makes this throw.
        oos.writeObject(yum)
        val bais = ByteArrayInputStream(bos.toByteArray())
        val ois = ObjectInputStream(bais)
        return ois.readObject()
    }
}
