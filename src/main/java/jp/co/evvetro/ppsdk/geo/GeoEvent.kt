/*
 * Three transition kinds; their declared order fixes each constant's ordinal.
 */
package jp.co.evvetro.ppsdk.geo

/**
 * The event of a geo area or geo tag: entered, left, or dwelling inside.
 */
enum class GeoEvent {
    ENTER,
    EXIT,
    DWELL
}
