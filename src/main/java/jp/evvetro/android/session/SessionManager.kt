package jp.evvetro.android.session

import android.content.Context
import android.util.Pair
import jp.evvetro.android.util.ListDiffUtil
import jp.evvetro.android.util.LogUtil
import java.util.Date
import java.util.UUID

class SessionManager {

    /**
     * One tracked session. The key identifies it within its type, and tags holds the keys of the
     * sessions it is currently linked to.
     */
    class Session {
        /**
         * False marks a plain session and true a tag session; registerSession, findSession and
         * removeSession pick the map from this flag.
         */
        var tag: Boolean? = false
        val type: SessionType?
        val key: String?
        val tags: MutableList<String>

        // UUIDで決める
        var sessionId: String? = null

        var arriveDate: Date? = null
        var departDate: Date? = null

        /**
         * Starts with an empty tags list and no id or dates; the arrival path sets those
         * afterwards.
         */
        constructor(st: SessionType?, key: String?) {
            type = st
            this.key = key
            tags = ArrayList()
        }

        constructor(sessionType: SessionType, key: String?, tags: List<String>?) {
            type = sessionType
            this.key = key
            // The given list is copied so the session never shares the caller's list; a null list
            // becomes empty.
            this.tags = if (tags != null) ArrayList(tags) else ArrayList()
        }

        /**
         * Used for event snapshots: tags and both dates are copied into new objects, so later
         * changes to the live session do not show up in an event already handed out.
         */
        constructor(session: Session) {
            tag = session.tag
            type = session.type
            key = session.key
            tags = ArrayList(session.tags)
            sessionId = session.sessionId
            session.arriveDate?.let {
                arriveDate = Date(it.time)
            }
            session.departDate?.let {
                departDate = Date(it.time)
            }
        }
    }

    /**
     * Pairs the session an event is about with the session whose update caused it; for a plain
     * session's own event, both refer to the same session.
     */
    class SessionEvent {
        var session: Session? = null
        var action: SessionAction? = null

        /**
         * ペアとなる別のsession
         */
        var actorSession: Session? = null

        /**
         * 別のsessionに対するaction
         */
        var actorAction: SessionAction? = null

        /**
         * Joins the id, a "tagsession/" or "session/" prefix, the type, the key and the action;
         * session, tag, type and action must all be set, or the force-unwraps throw.
         */
        override fun toString(): String {
            val session = session!!

            var t = ""
            if (session.tag!!) {
                t = "tagsession/"
            } else {
                t = "session/"
            }

            return session.sessionId + "(" + t + session.type!!.toString() +
                    "/" + session.key + "/" + action!!.toString()
        }
    }

    /**
     * Holds the single shared manager returned by getInstance and builds the event objects.
     */
    companion object SessionEventFactory {

        private val instance = SessionManager()

        @JvmStatic
        fun getInstance(): SessionManager {
            return instance
        }

        fun create(
            session: Session, action: SessionAction,
            actorSession: Session?, actorAction: SessionAction
        ): SessionEvent {
            // Both sessions are copied, so actorSession must be non-null even though its type
            // allows null.
            val e = SessionEvent()
            e.session = Session(session)
            e.action = action
            e.actorSession = Session(actorSession!!)
            e.actorAction = actorAction
            return e
        }
    }

    /**
     * Stays null until initialize runs; a non-null value is what marks the manager as already
     * initialized.
     */
    private var dataSource: SessionDataSource? = null

    /**
     * Plain sessions, indexed by type and then by key.
     */
    private val sessions = HashMap<SessionType, HashMap<String, Session>>()
    /**
     * Tag sessions, with the same layout; a tag session's key is the value that plain sessions of
     * the same type list in their tags.
     */
    private val tagSessions = HashMap<SessionType, HashMap<String, Session>>()

    /**
     * 指定されたSessionを取得する.存在しない場合はnull
     */
    private fun findSession(
        tag: Boolean,
        type: SessionType?,
        key: String
    ): Session? {
        // The tag flag picks the map; a missing type or key gives null.
        val map = if (tag) {
            tagSessions
        } else {
            sessions
        }

        val sessionMap = map[type]
        return sessionMap?.get(key)
    }

    private fun initialize(context: Context) {
        // Loading happens only once for the life of the shared instance.
        if (null != dataSource) {
            return
        }
        LogUtil.logInfo("[PPSessionManager][init] dataSource")

        // The data source is set before loading, so even if loadSessions returns null the manager
        // counts as initialized and later calls skip loading.
        dataSource = DefaultSessionDataSource()

        val sessionList = dataSource!!.loadSessions(context)
        // Only a non-null load clears and refills the maps.
        sessionList?.let {

            this.sessions.clear()
            this.tagSessions.clear()

            for (session in sessionList) {
                this.registerSession(session)
            }

            val updateSessionList = ArrayList<Pair<Boolean, Session>>()

            // Every loaded tag session starts as a candidate; each one still named by some plain
            // session's tags is removed from this set below, so the ones left over have no plain
            // session.
            val tagSessionList = HashSet<Session>()
            for (value in tagSessions.values) {
                tagSessionList.addAll(value.values)
            }

            for (session in sessionList) {
                // Only plain sessions drive linking; tag sessions are reached through their keys.
                if (session.tag!!) {
                    continue
                }

                if (session.tags.size == 0) {
                    continue
                }

                for (item in ArrayList<String?>(session.tags)) {
                    if (null == item) {
                        continue
                    }
                    var tagSession = this.findSession(true, session.type, item)
                    // A key with no stored tag session gets a new tag session with a fresh UUID,
                    // which is registered and queued with true.
                    if (null == tagSession) {
                        tagSession = Session(session.type, item)
                        tagSession.sessionId = UUID.randomUUID().toString()
                        tagSession.tag = true

                        this.registerSession(tagSession)

                        updateSessionList.add(Pair(true, tagSession))
                    }
                    // Makes sure both sides list each other, which adds the plain session's key to
                    // an existing tag session that lacked it.
                    this.linkSessions(session, tagSession)

                    tagSessionList.remove(tagSession)
                }
            }

            // Tag sessions that no plain session names are queued with false.
            for (session in tagSessionList) {
                updateSessionList.add(Pair(false, session))
            }

            // This runs even when the list is empty.
            dataSource!!.saveSessions(context, updateSessionList)
        }
    }

    /**
     * session登録
     */
    private fun registerSession(
        session: Session?
    ) {

        // Sessions without a type or key are logged and never stored.
        if (null == session) {
            LogUtil.logInfo("[PPSessionManager][setSession] session == null")
            return
        }

        val type = session.type
        val key = session.key
        if (null == type || null == key) {
            LogUtil.logInfo("[PPSessionManager][setSession] null == type || null == key. type:$type key:$key")
            return
        }

        val map = if (session.tag!!) {
            tagSessions
        } else {
            sessions
        }

        var sessionMap = map[type]
        if (null == sessionMap) {
            sessionMap = HashMap()
            map[type] = sessionMap
        }

        // A session with the same type and key replaces the one already stored.
        sessionMap[key] = session
    }

    /**
     * session在室リロード結果イベント作成
     */
    private fun processSightSession(
        actorSession: Session,
        actorAction: SessionAction?,
        session: Session,
        events: ArrayList<SessionEvent>
    ) {
        // セッション更新
        session.departDate = Date()

        // イベント作成
        events.add(
            SessionEventFactory.create(
                session,
                SessionAction.SIGHT,
                actorSession,
                actorAction!!
            )
        )

        // departDate serves as the last-seen time; a SIGHT does not add to updateSessionList, so
        // this time reaches storage only if the caller queues the session some other way.
        LogUtil.logInfo("[PPSessionManager][processSessionArrive] sessionId:" + session.sessionId)
    }

    /**
     * session入室イベント作成
     */
    private fun processArrivalSession(
        actorSession: Session,
        actorAction: SessionAction?,
        session: Session,
        events: ArrayList<SessionEvent>,
        updateSessionList: ArrayList<Pair<Boolean, Session>>,
    ) {
        // セッション更新
        session.arriveDate = Date()
        // On arrival both dates are set to the same instant; later sightings move only departDate.
        session.departDate = session.arriveDate
        // Each arrival gets a new UUID, so a session that departs and then returns has a different
        // id.
        session.sessionId = UUID.randomUUID().toString()

        this.registerSession(session)

        // イベント作成
        events.add(SessionEventFactory.create(session, SessionAction.ARRIVE, actorSession, actorAction!!))
        // True queues the new session to be kept.
        updateSessionList.add(Pair(true, session))
        LogUtil.logInfo("[PPSessionManager][processSessionArrive] created new sessionId:" + session.sessionId)
    }

    /**
     * セッションのペアリング
     */
    private fun linkSessions(
        session1: Session,
        session2: Session
    ) {

        // Each side gains the other's key at most once; a null key adds nothing.
        session2.key?.let {
            if (!session1.tags.contains(it)) {
                session1.tags.add(it)
            }
        }

        session1.key?.let {
            if (!session2.tags.contains(it)) {
                session2.tags.add(it)
            }
        }
    }


    /**
     * session削除
     */
    private fun removeSession(
        session: Session
    ) {
        val type = session.type
        // A session without a type cannot be in either map, so there is nothing to remove.
        if (null == type) {
            return
        }
        val key = session.key

        val map = if (session.tag!!) {
            tagSessions
        } else {
            sessions
        }

        val sessionMap = map[type]
        if (null != sessionMap) {
            sessionMap.remove(key)
            // An empty per-type map is dropped, so the maps only hold types that still have
            // sessions.
            if (sessionMap.size == 0) {
                map.remove(type)
            }
        }
    }

    /**
     * session退室イベント作成
     */
    private fun processDepartSession(
        actorSession: Session,
        actorAction: SessionAction?,
        session: Session,
        events: ArrayList<SessionEvent>,
        updateSessionList: ArrayList<Pair<Boolean, Session>>,
    ) {

        // The session is removed from memory first; the event copy still carries its tags and
        // dates.
        this.removeSession(session)

        // イベント作成
        events.add(
            SessionEventFactory.create(
                session,
                SessionAction.DEPART,
                actorSession,
                actorAction!!
            )
        )
        // False queues the session as removed.
        updateSessionList.add(Pair(false, session))

        LogUtil.logInfo("[PPSessionManager][processSessionDepart] sessionId: " + session.sessionId)
    }

    /**
     * セッションのペアリング解除
     */
    private fun unlinkSessions(
        session1: Session,
        session2: Session
    ) {
        // Removal is by key, so a key that is not present changes nothing.
        session1.tags.remove(session2.key)

        session2.tags.remove(session1.key)

    }


    /**
     * 在室リロードイベント処理
     */
    private fun processEnterEvents(
        context: Context,
        sessionList: List<Session>
    ): ArrayList<SessionEvent> {

        LogUtil.logInfo("[PPSessionManager][processInEvent]")

        // このイベントでDBに更新があるsessionのリスト
        val updateSessionList = ArrayList<Pair<Boolean, Session>>()

        val events = ArrayList<SessionEvent>()

        // Each item is an observed plain session; items with no type or key are skipped.
        for (item in sessionList) {
            val type = item.type
            val key = item.key

            if (null == type || null == key) {
                continue
            }

            var session = this.findSession(
                false,
                type,
                key
            )

            var actorSession: Session?
            var actorAction: SessionAction?

            val addedTags = ArrayList<String>()
            val removedTags = ArrayList<String>()
            // An unknown key means an arrival with a fresh id; a known key means a sighting that
            // refreshes departDate.
            if (null == session) {
                // A new session built from type and key has no tags, so both diff lists stay empty
                // and nothing is unlinked for it.
                session = Session(type, key)
                actorSession = session
                actorAction = SessionAction.ARRIVE

                processArrivalSession(actorSession, actorAction, session, events, updateSessionList)

                addedTags.addAll(session.tags)
            } else {
                actorSession = session
                actorAction = SessionAction.SIGHT

                processSightSession(actorSession, actorAction, session, events)

                // The stored tags are compared with the observed ones; the session is queued only
                // when the diff reports a change, and removedTags drives the unlinking below.
                ListDiffUtil.diffLists(session.tags, item.tags, addedTags, removedTags)
                if (addedTags.size != 0 || removedTags.size != 0) {
                    updateSessionList.add(Pair(true, session))
                }
            }

            // 同時発生セッションの更新
            for (add in ArrayList<String?>(item.tags)) {
                // For every observed tag key, an existing tag session is linked and sighted, and a
                // missing one is created, linked and arrived; the plain session acts as the actor
                // with its own action.
                if (null == add) {
                    continue
                }
                val tagSession = this.findSession(true, type, add)
                if (null == tagSession) {
                    val newTagSession = Session(type, add)

                    // The flag is set before processArrivalSession, so registerSession stores the
                    // new session in tagSessions.
                    newTagSession.tag = true

                    // Linking happens before the arrival, so the ARRIVE event's copy already lists
                    // the plain session's key.
                    this.linkSessions(session, newTagSession)

                    processArrivalSession(
                        session, actorAction,
                        newTagSession, events, updateSessionList
                    )
                } else {
                    this.linkSessions(session, tagSession)

                    processSightSession(
                        session, actorAction,
                        tagSession, events
                    )
                }
            }

            for (remove in removedTags) {
                val tagSession = this.findSession(true, type, remove)
                // If the tag session no longer exists in memory, only the stale key is dropped
                // from the plain session.
                if (null == tagSession) {
                    session.tags.remove(remove)
                } else {
                    this.unlinkSessions(session, tagSession)

                    // A tag session departs once no plain session lists it; otherwise it is queued
                    // with its shorter tags.
                    if (tagSession.tags.size == 0) {
                        processDepartSession(
                            session, actorAction,
                            tagSession, events, updateSessionList
                        )
                    } else {
                        updateSessionList.add(Pair(true, tagSession))
                    }
                }
            }
        }

        // All changes from this batch are written in a single save.
        dataSource!!.saveSessions(context, updateSessionList)

        return events
    }


    /**
     * 退室リロードイベント処理
     */
    private fun processExitEvents(
        context: Context,
        sessionList: List<Session>
    ): ArrayList<SessionEvent> {

        LogUtil.logInfo("[PPSessionManager][processOutEvent]")

        val updateSessionList = ArrayList<Pair<Boolean, Session>>()

        val events = ArrayList<SessionEvent>()

        for (paramSession in sessionList) {
            val type = paramSession.type
            val key = paramSession.key
            if (null == type || null == key) {
                continue
            }

            // Only plain sessions known in memory can depart; each one is its own actor.
            val session = this.findSession(
                false,
                type,
                key
            ) ?: // 存在しないsessionをskip
            continue

            // The session leaves the map here, but its tags list is still read below to find
            // linked tag sessions.
            processDepartSession(
                session, SessionAction.DEPART, session,
                events, updateSessionList
            )

            if (session.tags.size == 0) {
                continue
            }

            // The loop runs over a copy because unlinkSessions removes entries from session.tags
            // while it runs.
            for (tag in ArrayList(session.tags)) {
                val tagSession = this.findSession(true, type, tag)
                    ?: continue

                this.unlinkSessions(session, tagSession)
                // Example: plain A has tags [t] and tag session t has [A, B]. When A exits, t
                // becomes [B] and is saved with true. When B later exits, t's tags are empty, so t
                // departs.
                if (tagSession.tags.size == 0) {
                    processDepartSession(
                        session,
                        SessionAction.DEPART,
                        tagSession,
                        events,
                        updateSessionList
                    )
                } else {
                    updateSessionList.add(Pair(true, tagSession))
                }
            }
        }

        dataSource!!.saveSessions(context, updateSessionList)

        return events
    }


    /**
     * Returns a new map holding the type's plain sessions, so callers cannot change the registry's
     * maps, but the Session objects in it are the live ones.
     */
    @Synchronized
    fun getSessions(context: Context, sessionType: SessionType): HashMap<String, Session> {
        initialize(context)

        val sessionMap = sessions[sessionType]
        // A type with no sessions gives a new empty map.
        if (null == sessionMap) {
            return HashMap()
        }

        return HashMap(sessionMap)
    }

    /**
     * An empty list returns null without initializing; otherwise the result is the events from
     * processEnterEvents.
     */
    @Synchronized
    fun updateSessionStatus(
        context: Context,
        sessionEntityList: List<Session>
    ): List<SessionEvent>? {
        LogUtil.logInfo("[PPSessionManager][updateSessionListStatus]")

        if (sessionEntityList.isEmpty()) {
            return null
        }

        initialize(context)

        return processEnterEvents(context, sessionEntityList)
    }

    /**
     * Only plain sessions can be looked up here; tag sessions are not reachable through this
     * method.
     */
    @Synchronized
    fun getSession(context: Context, sessionType: SessionType, sessionTypeKey: String): Session? {

        initialize(context)

        return findSession(false, sessionType, sessionTypeKey)
    }

    /**
     * An empty list returns null; otherwise the list is copied before it is processed.
     */
    @Synchronized
    fun departSessions(context: Context, sessionEntityList: List<Session>): List<SessionEvent>? {

        LogUtil.logInfo("[PPSessionManager][departSessionList]")

        if (sessionEntityList.isEmpty()) {
            return null
        }

        initialize(context)

        return processExitEvents(context, ArrayList(sessionEntityList))
    }

    /**
     * Removes every plain and tag session of the type and queues each one with false; other types
     * are left alone, and no events are produced.
     */
    @Synchronized
    fun clearSessions(context: Context, type: SessionType) {
        initialize(context)

        LogUtil.logInfo("[PPSessionManager][clearSessionByType] type:$type")

        val updateSessionList = ArrayList<Pair<Boolean, Session>>()

        // Sessions are snapshotted into a set because removeSession changes the very map being
        // walked.
        val sessionEntityList: Set<Session> = if (sessions.get(type) != null) {
            HashSet(sessions[type]!!.values)
        } else {
            HashSet()
        }
        for (session in sessionEntityList) {
            removeSession(session)
            updateSessionList.add(Pair(false, session))
        }

        val tagSessionEntityList: Set<Session> = if (tagSessions.get(type) != null) {
            HashSet(tagSessions[type]!!.values)
        } else {
            HashSet()
        }
        for (session in tagSessionEntityList) {
            removeSession(session)
            updateSessionList.add(Pair(false, session))
        }

        dataSource!!.saveSessions(context, updateSessionList)

    }
}
