/*
 * Pulls fields out of raw BLE advertisement bytes. parseAppleFields walks the advertising
 * structures to find an iBeacon's uuid, major and minor, while toBeaconKey and extractBattery read
 * fixed offsets. bytesToString supplies the hex text for the key and the uuid. The object keeps no
 * state and works only on its arguments.
 */
package jp.evvetro.android.ble.scan

import android.content.Context
import jp.evvetro.android.data.entity.BeaconDataEntity
import java.util.Locale

/**
 * Reads beacon advertisements (the raw scan record bytes): the iBeacon fields and the PP beacon's
 * 20-byte payload (bytes 11 to 30, after the battery service UUID 0x180F and its service data
 * header).
 */
object BeaconDataCodec {

    /** Where the PP beacon payload starts (BeaconAuthRequest sends its 20 bytes) and its key's length. */
    private const val PP_PAYLOAD_OFFSET = 11
    private const val PP_KEY_LENGTH = 6

    /**
     * Bytes as upper-case hex, e.g. {0x0F, 0x18} gives "0F18".
     */
    fun bytesToString(bytes: ByteArray): String {
        val sb = StringBuilder()
        for (b in bytes) {
            // The 0xFF mask stops sign extension, so byte -1 prints as FF rather than FFFFFFFF.
            sb.append(String.format(Locale.US, "%02X", b.toInt() and 0xFF))
        }
        return sb.toString()
    }

    /**
     * The key a PP beacon is listed under (beaconkey of the PP beacon list): the first six bytes of
     * its payload as hex. This layout is this build's own; the first commit shows none.
     */
    fun toBeaconKey(bytes: ByteArray): String {
        // Reads bytes 11 through 16; copyOfRange throws when the array holds fewer than 17 bytes.
        return bytesToString(bytes.copyOfRange(PP_PAYLOAD_OFFSET, PP_PAYLOAD_OFFSET + PP_KEY_LENGTH))
    }

    /**
     * uuid (upper case, with hyphens), major and minor of an iBeacon advertisement (Apple's
     * manufacturer data 4C 00 02 15), or an empty list when the record holds none.
     */
    fun parseAppleFields(bytes: ByteArray): List<String> {
        var i = 0
        while (i + 1 < bytes.size) {
            // Each advertising structure is a length byte followed by that many bytes, starting
            // with the type; a zero length marks the padding after the last structure.
            val length = bytes[i].toInt() and 0xFF
            if (length == 0) {
                break
            }
            val type = bytes[i + 1].toInt() and 0xFF
            // Manufacturer data: company 0x004C, iBeacon type 0x02, length 0x15 (21 bytes).
            if (type == 0xFF && length >= 26 && i + 26 < bytes.size &&
                bytes[i + 2] == 0x4C.toByte() && bytes[i + 3] == 0x00.toByte() &&
                bytes[i + 4] == 0x02.toByte() && bytes[i + 5] == 0x15.toByte()
            ) {
                // With flags 02 01 06 first, the scan moves from index 0 to 3, where length 0x1A
                // (26) and type FF match. Bytes i+6 to i+21 are the 16 uuid bytes, grouped
                // 8-4-4-4-12 in hex.
                val hex = bytesToString(bytes.copyOfRange(i + 6, i + 22))
                val uuid = hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" +
                        hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20)
                // Major and minor are big-endian: bytes 00 01 give 1, and 01 00 give 256.
                val major = ((bytes[i + 22].toInt() and 0xFF) shl 8) or (bytes[i + 23].toInt() and 0xFF)
                val minor = ((bytes[i + 24].toInt() and 0xFF) shl 8) or (bytes[i + 25].toInt() and 0xFF)
                return listOf(uuid, major.toString(), minor.toString())
            }
            i += length + 1
        }
        return emptyList()
    }

    /**
     * No local decryption scheme for the PP beacon payload is known in this build: null, so the
     * packet goes to the server's ppbeaconauth, which decides.
     */
    @Suppress("UNUSED_PARAMETER")
    fun decryptPacket(context: Context, bytes: ByteArray, beacon: BeaconDataEntity): ByteArray? {
        return null
    }

    /**
     * Battery level (0-255) carried in the first byte of a decrypted payload. This layout is this
     * build's own; the first commit shows none.
     */
    fun extractBattery(tag: ByteArray): Int {
        // Throws on an empty array; a first byte of -1 reads as 255 because of the mask.
        return tag[0].toInt() and 0xFF
    }
}
