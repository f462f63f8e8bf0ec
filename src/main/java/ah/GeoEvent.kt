package ah

/**
 * The event of a geo area or geo tag: entered, left, or dwelling inside.
 */
enum class GeoEvent {
    ENTER,
    EXIT,
    DWELL
}
