/*
 * Builds the two BLE scan filters the beacon scan uses. One matches beacons by the battery service
 * UUID. The other matches manufacturer data that begins with a fixed two-byte prefix and one
 * beacon uuid.
 */
package jp.evvetro.android.util

import android.bluetooth.le.ScanFilter
import android.os.ParcelUuid
import java.nio.ByteBuffer
import java.util.UUID

/**
 * BLE scan filters for the two beacon kinds.
 */
object ScanFilterFactory {

    /** Apple's company id, which iBeacon manufacturer data starts with. */
    private const val APPLE_COMPANY_ID = 0x004C

    /**
     * PP beacons advertise service data of the battery service (0x180F).
     */
    fun createPpFilter(): ScanFilter {
        // Matches on the advertised service UUID alone, with no data or name condition.
        return ScanFilter.Builder()
            .setServiceUuid(ParcelUuid.fromString("0000180F-0000-1000-8000-00805F9B34FB"))
            .build()
    }

    /**
     * iBeacons of one uuid (any major and minor): manufacturer data 02 15 followed by the uuid.
     */
    fun createBeaconFilter(uuid: UUID): ScanFilter {
        // The 22 bytes are the 2 prefix bytes, 16 uuid bytes in big-endian order, and 4 zero bytes
        // left for major and minor.
        val data = ByteBuffer.allocate(22)
            .put(0x02.toByte()).put(0x15.toByte())
            .putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits)
            .array()
        val mask = ByteArray(22)
        // Only the first 18 bytes (prefix plus uuid) are compared. The last 4 mask bytes stay 0,
        // so any major and minor values match.
        for (i in 0 until 18) {
            mask[i] = 0xFF.toByte()
        }
        return ScanFilter.Builder()
            .setManufacturerData(APPLE_COMPANY_ID, data, mask)
            .build()
    }
}
