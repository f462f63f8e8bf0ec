/*
 * Plain holder of four lateinit String fields for one detected beacon's session; unassigned reads
 * throw.
 */
package jp.evvetro.android.beacon

class SessionState {
    lateinit var sessionBeaconId: String // 検知されたビーコンの物理識別ID
    lateinit var beaconSessionId: String // 検知されたビーコン単位のSessionId
    lateinit var startSessionTime: String // セッション開始時刻
    lateinit var lastUpdateSessionTime: String // 最終更新時刻
}
