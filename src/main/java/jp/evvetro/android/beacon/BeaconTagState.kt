/*
 * Plain holder of five lateinit String fields for one tag's session; reading a field before
 * assigning it throws UninitializedPropertyAccessException.
 */
package jp.evvetro.android.beacon

class BeaconTagState {
    lateinit var beaconTagId: String // 登録されたビーコンのタグID
    lateinit var sessionBeaconIds: String // ↑1つのタグに対して複数のビーコン物理ID持っている
    lateinit var beaconTagSessionId: String // タグIDに対するSESSION ID
    lateinit var startTagSessionTime: String // タグIDに対するSession開始時刻
    lateinit var tagSessionEndTime: String // タグIDに対するSession終了した時刻
}
