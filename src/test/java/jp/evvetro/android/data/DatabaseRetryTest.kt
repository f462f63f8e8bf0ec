package jp.evvetro.android.data

import android.database.sqlite.SQLiteDatabaseLockedException
import android.database.sqlite.SQLiteDatabaseCorruptException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DatabaseRetryTest {

    private class Task(private val failures: List<Exception>) : DatabaseRetry() {
        var calls = 0
        override fun execute(): Any? {
            calls++
            if (calls <= failures.size) throw failures[calls - 1]
            return "done"
        }
    }

    // A lock is tried once more; a second lock, a corrupt file or any other failure gives null.
    @Test
    fun retriesOnceOnLock() {
        val locked = SQLiteDatabaseLockedException("database is locked (code 5)")
        Task(listOf(locked)).let { assertEquals("done", it.executeWithRetry()); assertEquals(2, it.calls) }
        Task(listOf(locked, locked)).let { assertNull(it.executeWithRetry()); assertEquals(2, it.calls) }
        Task(listOf(SQLiteDatabaseCorruptException("database disk image is malformed"))).let {
            assertNull(it.executeWithRetry()); assertEquals(1, it.calls)
        }
        Task(listOf(IllegalStateException("no such table: beacon_data"))).let {
            assertNull(it.run()); assertEquals(1, it.calls)
        }
    }
}
