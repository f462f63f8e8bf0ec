/*
 * Plain mutable record. All strings and relatTypeKeyList default to null, and only
 * relatTypeKeyList holds several keys for one session.
 */
package jp.evvetro.android.data.entity

/**
 * One open session (table session_data): a beacon or Wi-Fi (tagFlag false) or a tag (true) of the
 * given type, its session id and times, and the keys of the elements it groups.
 */
class SessionData {
    var tagFlag: Boolean = false
    var type: Int = 0
    var typeKey: String? = null
    var sessionId: String? = null
    var startTime: String? = null
    var lastUpdateTime: String? = null
    var relatTypeKeyList: List<String>? = null
}
