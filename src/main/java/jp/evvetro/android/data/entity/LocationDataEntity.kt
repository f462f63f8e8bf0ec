/*
 * LogCreateHandler.createToBeLocationHistoryLog reads these rows, joins them by locData and
 * deletes them by id.
 */
package jp.evvetro.android.data.entity

/**
 * One stored location record (table location_data): the location text and its time zone.
 */
class LocationDataEntity {
    var id: Int = 0
    var locData: String? = null
    var timezone: String? = null
}
