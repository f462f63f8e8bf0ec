package jp.evvetro.android.wifi.entry

import jp.evvetro.android.event.EventType

class EventTypeSwitchMap {
    companion object {
        // Maps EventType ordinals to switch case numbers: ARRIVE -> 1, SIGHT -> 2, DEPART -> 3
        @JvmField
        val eventTypeSwitchMap: IntArray = IntArray(EventType.values().size).also {
            // EventType values not listed keep 0, matching no case; sizing by values() keeps every
            // ordinal in range.
            it[EventType.ARRIVE.ordinal] = 1
            it[EventType.SIGHT.ordinal] = 2
            it[EventType.DEPART.ordinal] = 3
        }

        /**
         * Holds the same mapping as eventTypeSwitchMap, built separately.
         */
        @JvmField
        val eventTypeSwitchMapSecond: IntArray = IntArray(EventType.values().size).also {
            it[EventType.ARRIVE.ordinal] = 1
            it[EventType.SIGHT.ordinal] = 2
            it[EventType.DEPART.ordinal] = 3
        }

        @JvmField
        val eventTypeSwitchMapThird: IntArray = IntArray(EventType.values().size).also {
            it[EventType.ARRIVE.ordinal] = 1
            it[EventType.SIGHT.ordinal] = 2
            it[EventType.DEPART.ordinal] = 3
        }
    }
}
