/*
 * Computes six nested grid codes for a latitude/longitude pair by repeatedly scaling and splitting
 * the fractional parts of the coordinates. One StringBuilder carries the code through every level,
 * so each array entry is the previous entry plus one or two more digits, and the six levels must
 * run in order.
 */
package jp.evvetro.android.util

import java.util.Locale

object MeshCode {
    /**
     * 緯度・経度から1次〜6次のメッシュコードを算出する
     *
     * @param latitude 緯度
     * @param longitude 経度
     * @return 1次〜6次メッシュコードの配列
     */
    fun toMeshCodes(latitude: Double, longitude: Double): Array<String> {
        var latitude = latitude
        var longitude = longitude
        val meshCodes = Array(6) { "" }
        val builder = StringBuilder()

        // Negative coordinates get an S or W prefix and are made positive, so the digit steps
        // below only see non-negative values.
        if (latitude < 0.0) {
            builder.append("S")
            latitude = -1 * latitude
        }

        if (longitude < 0.0) {
            builder.append("W")
            longitude = -1 * longitude
        }

        // Example: latitude 35.7 gives ha 53.55 and the first two digits "53"; values of 100 or
        // more are put in brackets.
        val ha = latitude * 1.5
        val hb = ha.toInt()
        val hc: String
        if (ha < 100.0) {
            hc = String.format(Locale.US, "%1\$02d", hb)
        } else {
            hc = String.format(Locale.US, "[%1\$02d]", hb)
        }
        builder.append(hc)

        var hd = 0
        val he: String
        // Longitude under 100 is put in brackets; otherwise 100 is removed, so 139.7 becomes 39.7
        // and "39", giving a first code of "5339".
        if (longitude < 100.0) {
            hd = longitude.toInt()
            he = String.format(Locale.US, "[%1\$02d]", hd)
        } else {
            longitude -= 100.0
            hd = longitude.toInt()
            he = String.format(Locale.US, "%1\$02d", hd)
        }
        builder.append(he)
        meshCodes[0] = builder.toString()

        // Each fraction times 8 gives one digit: 0.55 gives 4 and 0.7 gives 5, so the second code
        // is "533945".
        val ia = (ha - hb.toDouble()) * 8
        val ib = (longitude - hd) * 8
        val ic = ia.toInt()
        val id = ib.toInt()
        builder.append(ic.toString())
        builder.append(id.toString())
        meshCodes[1] = builder.toString()

        val ja = (ia - ic.toDouble()) * 10
        val jb = (ib - id.toDouble()) * 10
        val jc = ja.toInt()
        val jd = jb.toInt()
        builder.append(jc.toString())
        builder.append(jd.toString())
        meshCodes[2] = builder.toString()

        val ka = (ja - jc.toDouble()) * 2
        val kb = (jb - jd.toDouble()) * 2
        val kc = ka.toInt()
        val kd = kb.toInt()
        // The two halves are packed as 2*row+column+1, a single digit from 1 to 4; row 1, column 0
        // gives 3.
        builder.append((2 * kc + kd + 1).toString())
        meshCodes[3] = builder.toString()

        val la = (ka - kc.toDouble()) * 2
        val lb = (kb - kd.toDouble()) * 2
        val lc = la.toInt()
        val ld = lb.toInt()
        builder.append((2 * lc + ld + 1).toString())
        meshCodes[4] = builder.toString()

        val ma = (la - lc.toDouble()) * 2
        val mb = (lb - ld.toDouble()) * 2
        val mc = ma.toInt()
        val md = mb.toInt()
        builder.append((2 * mc + md + 1).toString())
        meshCodes[5] = builder.toString()

        return meshCodes
    }
}
