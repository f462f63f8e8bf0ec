/*
 * Hands out partial wake locks keyed by objects the caller supplies. wakeLockObjSet ensures that
 * at most one lock is acquired per key until that key is released or the set is cleared. All three
 * methods are synchronized on the object, so checks and updates of the set never interleave. The
 * caller keeps the returned lock and passes it back, with the same key, to releaseWakeLock.
 */
package jp.evvetro.android.util

import android.content.Context
import android.os.PowerManager
import org.json.JSONArray

/**
 * ウェイクロックを取得するためのユーティリティ
 */
object WakeLockUtil {
    /**
     * Membership depends on equals and hashCode of the keys. The set holds a reference to each key
     * until the key is removed or the set is cleared.
     */
    private val wakeLockObjSet = HashSet<Any>()

    /**
     * ウェイクロックを取得して返すメソッド
     * コンテキストかオブジェクトがnullの場合はnullを返す
     * @param ctx コンテキスト
     * @param obj セットに入れるかどうかの判定に使うオブジェクト
     * @return ウェイクロック
     */
    @Synchronized
    fun acquireWakeLock(ctx: Context?, obj: Any?): PowerManager.WakeLock? {
        if (ctx != null && obj != null) {

            LogUtil.logInfo("PPWakeLockUtil#acquire obj:" + obj + " set:" +JSONArray(wakeLockObjSet).toString())

            // If the key is already present, the method returns null and acquires nothing, so
            // callers must treat null as "no lock acquired".
            if (wakeLockObjSet.contains(obj)) {
                LogUtil.logInfo("PPWakeLockUtil#acquire obj is contained and obj is not set." + obj + " set:" +JSONArray(wakeLockObjSet).toString())
                return null
            } else {
                wakeLockObjSet.add(obj)
                val wakelock = (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PP:WakeLock")
                // acquire() is called without a timeout, so the CPU stays awake until release() is
                // called.
                wakelock.acquire()
                LogUtil.logInfo("PPWakeLockUtil#acquire new wakeLock:" + wakelock + " obj:" + obj + " set:" +JSONArray(wakeLockObjSet).toString())
                return wakelock
            }
        }
        // A null context or a null key also yields null.
        return null
    }

    /**
     * ウェイクロックセットをクリアするメソッド
     */
    @Synchronized
    fun clearWakeLockObjSet() {
        LogUtil.logInfo("PPWakeLockUtil#clearWakeLockObjSet")
        // This drops the keys only. Locks already acquired stay held until releaseWakeLock is
        // called for them.
        wakeLockObjSet.clear()
        LogUtil.logInfo("PPWakeLockUtil#acquire null wakeLock")
    }

    /**
     * ウェイクロックセットから削除し、wakeLockを解放する
     * @param obj オブジェクト
     * @param wl ウェイクロック
     */
    @Synchronized
    fun releaseWakeLock(obj: Any?, wl: PowerManager.WakeLock?) {
        if (obj == null) {
            return
        }

        LogUtil.logInfo("PPWakeLockUtil#release obj:" + obj + " set:" +JSONArray(wakeLockObjSet).toString() + " wakelock:" + wl)

        // A key that is missing from the set, whether never added or dropped by
        // clearWakeLockObjSet, still leads to releasing the lock, but only if the lock is
        // currently held.
        if (!wakeLockObjSet.contains(obj)) {
            LogUtil.logInfo("PPWakeLockUtil#release wakelock's obj is not contained. can not release. obj:" + obj + " wakelock:" + wl)
            if (wl != null && wl.isHeld) {
                wl.release()
            }
            return
        }

        wakeLockObjSet.remove(obj)
        // The key is removed even when wl is null, so a later acquireWakeLock with the same key
        // can succeed.
        if (wl == null) {
            return
        }

        LogUtil.logInfo("PPWakeLockUtil#release wakelock is released. obj:" + obj + " wakelock:" + wl)
        wl.release()
    }
}
