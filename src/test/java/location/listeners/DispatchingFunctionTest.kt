/*
 * Checks DispatchingFunction, which is built from a number and one or two arguments and invoked
 * with a single value; the number decides which case runs, as the pairs below show. The database
 * cases run against a throwaway SQLite file that holds the schema from the workdb resource and one
 * seeded workspec row, and the tests read rows back to check what was written. The Handler and
 * flow cases run without a database.
 */
package location.listeners

import android.os.Handler
import android.os.Looper
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.driver.AndroidSQLiteDriver
import androidx.sqlite.execSQL
import androidx.work.Data
import androidx.work.WorkInfo
import events.ResultEvent
import handlers.HandlerHolder
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import workdb.DependencyDao
import workdb.DependencyRecord
import workdb.NameDao
import workdb.NameRecord
import workdb.ProgressDao
import workdb.ProgressRecord
import workdb.SystemIdDao
import workdb.SystemIdRecord
import workdb.TagDao
import workdb.TagRecord
import workdb.WorkSpecDao
import workdb.WorkSpecFields
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DispatchingFunctionTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * The connection is lazy so the file is created only inside a test, after the TemporaryFolder
     * rule has made its folder; newFile fails before then. Each statement in schema.sql is run on
     * its own, split at semicolons with blank pieces dropped, and row w1 with state 0 is seeded so
     * that updates have something to hit.
     */
    private val connection: SQLiteConnection by lazy {
        AndroidSQLiteDriver().open(folder.newFile("work.db").path).also { c ->
            val schema = javaClass.getResource("/workdb/schema.sql")!!.readText()
            schema.split(';').filter { it.isNotBlank() }.forEach { c.execSQL(it) }
            c.execSQL("INSERT INTO workspec (id, state) VALUES ('w1', 0)")
        }
    }

    /**
     * close also opens the lazy connection if a test never touched it.
     */
    @After
    fun close() = connection.close()

    /**
     * Reads every row of sql as a list of column values. NULL becomes null, SQLite's blob type
     * code 4 becomes a ByteArray, and anything else becomes text, so integers compare as strings
     * such as "42". The statement is closed in finally even if a step throws.
     */
    private fun rows(sql: String): List<List<Any?>> {
        val statement = connection.prepare(sql)
        try {
            val rows = mutableListOf<List<Any?>>()
            while (statement.step()) {
                rows += (0 until statement.getColumnCount()).map {
                    if (statement.isNull(it)) null else if (statement.getColumnType(it) == 4) statement.getBlob(it) else statement.getText(it)
                }
            }
            return rows
        } finally {
            statement.close()
        }
    }

    @Test
    fun recordBranchesWriteOneRowEach() {
        val progress = Data.Builder().putInt("percent", 40).build()
        // Each record goes through the DAO passed with it and must add or change exactly one row,
        // which the checks below confirm table by table.
        DispatchingFunction(3, ProgressDao(), ProgressRecord("w1", progress)).invoke(connection)
        DispatchingFunction(4, TagDao(), TagRecord("sync", "w1")).invoke(connection)
        DispatchingFunction(5, SystemIdDao(), SystemIdRecord("w1", 0, 42)).invoke(connection)
        DispatchingFunction(6, NameDao(), NameRecord("unique", "w1")).invoke(connection)
        DispatchingFunction(9, WorkSpecDao(), WorkSpecFields("w1", WorkInfo.State.RUNNING, 2)).invoke(connection)
        DispatchingFunction(11, DependencyDao(), DependencyRecord("w1", "w0")).invoke(connection)

        // The progress blob is in Data's byte form, so decoding it gives back percent 40.
        assertEquals(40, Data.fromByteArray(rows("SELECT progress FROM workprogress")[0][0] as ByteArray).getInt("percent", 0))
        assertEquals(listOf(listOf("sync", "w1")), rows("SELECT * FROM worktag"))
        assertEquals(listOf(listOf("w1", "0", "42")), rows("SELECT * FROM systemidinfo"))
        assertEquals(listOf(listOf("unique", "w1")), rows("SELECT * FROM workname"))
        // The WorkSpecFields update leaves the state reading "1" for RUNNING and run_attempt_count
        // reading "2".
        assertEquals(listOf(listOf("1", "2")), rows("SELECT state, run_attempt_count FROM workspec"))
        assertEquals(listOf(listOf("w1", "w0")), rows("SELECT * FROM dependency"))
    }

    @Test
    fun stateBranchCountsChangedRowsAndOutputBranchStoresData() {
        // The result is the number of updated rows: 1 for the seeded w1 and 0 for an id with no
        // row. The update that hits no row leaves w1's state at "2".
        assertEquals(1, DispatchingFunction(7, WorkInfo.State.SUCCEEDED, "w1").invoke(connection))
        assertEquals(0, DispatchingFunction(7, WorkInfo.State.FAILED, "nope").invoke(connection))
        assertEquals("2", rows("SELECT state FROM workspec")[0][0])

        val output = Data.Builder().putString("result", "ok").build()
        // The output is stored byte for byte as Data.toByteArray and decodes back to result "ok".
        DispatchingFunction(8, output, "w1").invoke(connection)
        val stored = rows("SELECT output FROM workspec")[0][0] as ByteArray
        assertArrayEquals(output.toByteArray(), stored)
        assertEquals("ok", Data.fromByteArray(stored).getString("result"))
    }

    @Test
    fun handlerBranchRemovesTheRunnableAndFlowBranchCancelsThenSends() {
        var ran = false
        val runnable = Runnable { ran = true }
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed(runnable, 1000)
        // This case needs no invoke argument, so null is passed. Idling past the 1 s delay proves
        // the runnable was removed rather than run.
        DispatchingFunction(1, HandlerHolder(handler), runnable).invoke(null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(ran)

        val job = Job()
        // The producer scope is passed in as the second argument. Invoking with an event cancels
        // job and sends the event, which first() takes. awaitClose keeps the callbackFlow open
        // until first() cancels it, because callbackFlow fails if its block returns without it.
        val received = runBlocking {
            callbackFlow<ResultEvent> {
                DispatchingFunction(2, job, this).invoke(ResultEvent("done"))
                awaitClose()
            }.first()
        }
        assertTrue(job.isCancelled)
        assertEquals("done", received.result)
    }
}
