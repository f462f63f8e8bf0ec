package jp.evvetro.android.wifi.entry

import jp.evvetro.android.session.SessionAction

class EventTypeSwitchMap {
    companion object {
        // Maps EventType ordinals to switch case numbers: ARRIVE -> 1, SIGHT -> 2, DEPART -> 3
        @JvmField
        val eventTypeSwitchMap: IntArray = IntArray(SessionAction.values().size).also {
            // SessionAction values not listed keep 0, matching no case; sizing by values() keeps every
            // ordinal in range.
            it[SessionAction.ARRIVE.ordinal] = 1
            it[SessionAction.SIGHT.ordinal] = 2
            it[SessionAction.DEPART.ordinal] = 3
        }

        /**
         * Holds the same mapping as eventTypeSwitchMap, built separately.
         */
        @JvmField
        val eventTypeSwitchMapSecond: IntArray = IntArray(SessionAction.values().size).also {
            it[SessionAction.ARRIVE.ordinal] = 1
            it[SessionAction.SIGHT.ordinal] = 2
            it[SessionAction.DEPART.ordinal] = 3
        }

        @JvmField
        val eventTypeSwitchMapThird: IntArray = IntArray(SessionAction.values().size).also {
            it[SessionAction.ARRIVE.ordinal] = 1
            it[SessionAction.SIGHT.ordinal] = 2
            it[SessionAction.DEPART.ordinal] = 3
        }
    }
}
