package jp.evvetro.android.session

/**
 * What a session event did: the session began, was seen again, or ended.
 */
enum class SessionAction {
    ARRIVE,
    SIGHT,
    DEPART
}
