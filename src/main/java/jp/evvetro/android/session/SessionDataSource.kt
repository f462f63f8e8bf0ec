/*
 * Storage contract that SessionManager uses: load every stored session, or return null; save
 * sessions paired with true if still held, false if removed.
 */
package jp.evvetro.android.session

import android.content.Context
import android.util.Pair
import jp.evvetro.android.session.SessionManager.Session

interface SessionDataSource {
    fun loadSessions(context: Context): List<Session>?

    fun saveSessions(
        context: Context,
        willUpdateSessionList: ArrayList<Pair<Boolean, Session>>
    )
}
