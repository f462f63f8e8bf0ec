/*
 * Subclasses put their database work in execute, and run or executeWithRetry calls it at most
 * twice. When execute throws, the exception is logged and a retry happens only if the message
 * contains one of the lock, read-only or schema-change texts; any other failure returns null at
 * once. No exception escapes, so null means either a failure or a null result from execute.
 */
package jp.evvetro.android.data

import jp.evvetro.android.util.LogUtil

abstract class DatabaseRetry {

    private val lockMessages = arrayOf(
            "database is locked",
            "database table is locked",
            "attempt to write a readonly database",
            "database schema has changed")

    private val corruptionMessages = arrayOf(
            "database disk image is malformed",
            "file is encrypted or is not a database")

    abstract fun execute(): Any?


    /** Callers also start the task as run(). */
    fun run(): Any? = executeWithRetry()

    // Retries only while the failure message points to a lock or schema change
    public fun executeWithRetry(): Any? {
        var retryEnabled: Boolean
        // Two attempts in total means one retry, with no delay in between; a second matching
        // failure also ends in null.
        val maxRetry = 2
        for (count in 0 until maxRetry) {
            try {
                return execute()
            } catch (e: Exception) {
                retryEnabled = false
                LogUtil.logException("【!!!" + DatabaseRetry::class.java.simpleName + "】", e)

                // An exception with a null message is never retried.
                if (e.message != null) {
                    for (lockedString in lockMessages) {
                        if (e.message!!.indexOf(lockedString) != -1) {
                            retryEnabled = true
                        }
                    }
                    if (retryEnabled == false) {
                        for (corruptionMsg in corruptionMessages) {
                            if (e.message!!.indexOf(corruptionMsg) != -1) {
                                retryEnabled = false
                            }
                        }
                    }
                }
                if (retryEnabled == false) {
                    return null
                }
            }
        }
        return null
    }

    companion object
}
