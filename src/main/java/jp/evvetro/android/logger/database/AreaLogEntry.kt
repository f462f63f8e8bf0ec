package jp.evvetro.android.logger.database

/**
 * One area event as the area-log history keeps it.
 */
class AreaLogEntry(
    private val id: String,
    private val name: String,
    private val type: String,
    private val value: String
) {
    fun areaId() = id
    fun areaName() = name
    fun eventType() = type
    fun eventValue() = value
}
