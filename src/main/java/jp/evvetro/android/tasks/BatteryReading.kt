/*
 * Holds one battery level reading paired with the time it was taken.
 */
package jp.evvetro.android.tasks

import java.util.Date

class BatteryReading(val date: Date, val remainingBattery: Int)
