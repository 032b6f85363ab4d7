/*
 * Checks SyncEngine's merge and bookkeeping rules with FakeClient as the server over a real
 * in-memory Room database, SyncStore and SecureAuthStore. Each test seeds local rows through
 * local(), sets what the fake returns from pull or runs during push, calls engine.sync() and then
 * reads the DAOs and the stored watermark. The auth store is given a token and user before the
 * engine is built with it. SERVER_TIME is the time every fake pull and push reports.
 */
package com.cyvevan

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.cyvevan.data.AuthUser
import com.cyvevan.data.SecureAuthStore
import com.cyvevan.data.SyncStore
import com.cyvevan.data.db.AppDatabase
import com.cyvevan.data.entity.TestEntity
import com.cyvevan.data.sync.PullResult
import com.cyvevan.data.sync.PushResult
import com.cyvevan.data.sync.SyncClient
import com.cyvevan.data.sync.SyncFolder
import com.cyvevan.data.sync.SyncTest
import com.cyvevan.domain.SyncEngine
import com.cyvevan.domain.SyncOutcome
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules SyncEngine rests on: a fake server over a real Room database and the real stores. */
@RunWith(RobolectricTestRunner::class)
class SyncEngineRulesTest {
    /** Answers pulls with [pull] (null: the pull fails) and maps each new pushed row to "r-<clientRef>". */
    private class FakeClient : SyncClient {
        /**
         * The default pull succeeds and brings nothing; a test sets null to make the pull fail.
         */
        var pull: PullResult? = PullResult(SERVER_TIME, emptyList(), emptyList())
        /**
         * Runs inside push before the rows are recorded, so a test can change the database while
         * the engine waits on the server.
         */
        var duringPush: suspend () -> Unit = {}
        /**
         * Collects every pushed test across all syncs in order; the pending-edit test reads the
         * two pushes from it.
         */
        val pushed = mutableListOf<SyncTest>()

        override suspend fun pull(token: String, since: Long): PullResult? = pull

        override suspend fun push(token: String, folders: List<SyncFolder>, tests: List<SyncTest>): PushResult {
            duringPush()
            pushed += tests
            // Only rows with a clientRef get an id: ref "abc" maps to "r-abc"; rows with a null
            // ref are left out of the map.
            val ids = { refs: List<String?> -> refs.filterNotNull().associateWith { "r-$it" } }
            return PushResult(SERVER_TIME, ids(tests.map { it.clientRef }), ids(folders.map { it.clientRef }))
        }
    }

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
    private val client = FakeClient()
    private val syncStore = SyncStore(context)
    private val engine = SyncEngine(
        db = db,
        testDao = db.testDao(),
        assocDao = db.associationDao(),
        client = client,
        authStore = SecureAuthStore(context).apply { save("token", AuthUser("u1", "ann@example.com", false, false)) },
        syncStore = syncStore,
        folderDao = db.folderDao(),
    )

    @After
    fun closeDb() = db.close()

    @Test
    fun pulledRowReplacesOnlyAnOlderLocalRowAndADeletedUnknownRowIsNotCreated() = runBlocking {
        // Both local rows get updatedAt 100 from local(). Server r1 at 200 is newer and replaces
        // its row; r2 at 100 ties, and the local "local" stays, so a tie keeps the local row.
        val older = local("Older", remoteId = "r1")
        val same = local("Same", remoteId = "r2")
        client.pull = PullResult(
            SERVER_TIME,
            folders = listOf(SyncFolder("f9", null, "Gone", 1, 300, deletedAt = 300)),
            tests = listOf(
                remote("r1", "Older", finalWord = "server", updatedAt = 200),
                remote("r2", "Same", finalWord = "server", updatedAt = 100),
                remote("r3", "Removed", finalWord = "server", updatedAt = 300, deletedAt = 300),
            ),
        )

        engine.sync()
        assertEquals("server", db.testDao().getById(older)!!.finalWord)
        assertEquals("local", db.testDao().getById(same)!!.finalWord)
        // r3 and folder f9 arrive already deleted and were never stored locally, so neither row is
        // inserted.
        assertNull(db.testDao().getByRemoteId("r3"))
        assertNull(db.folderDao().getByRemoteId("f9"))
    }

    @Test
    fun failedPullLeavesTheWatermarkAndKeepsThePushDone() = runBlocking {
        syncStore.lastSyncAt = 50
        val id = local("Draft", remoteId = null, pendingSync = true)
        client.pull = null

        // The pull failure is reported, yet the push result is kept. The row's remoteId is "r-"
        // plus its clientUid, so that uid went out as the clientRef, and no row is left dirty. The
        // watermark stays at its earlier 50.
        assertEquals(SyncOutcome.Error("pull_failed"), engine.sync())
        assertEquals(50L, syncStore.lastSyncAt)
        assertEquals("r-${db.testDao().getById(id)!!.clientUid}", db.testDao().getById(id)!!.remoteId)
        assertTrue(db.testDao().getDirty().isEmpty())
    }

    @Test
    fun editMadeWhilePushingStaysPendingAndGoesWithTheNextSync() = runBlocking {
        val id = local("Draft", remoteId = "r1", pendingSync = true)
        // The edit lands after the engine has read the row for pushing, with updatedAt 150 over
        // the row's 100.
        client.duringPush = { db.testDao().updateFinalWord(id, "edited", 150) }

        engine.sync()
        // The first sync must not clear the pending flag the edit just set; the row is still
        // dirty.
        assertEquals(listOf(id), db.testDao().getDirty().map { it.id })
        client.duringPush = {}
        engine.sync()
        // The first push carried the value read before the edit, the second carried the edit.
        assertEquals(listOf("local", "edited"), client.pushed.map { it.finalWord })
        assertTrue(db.testDao().getDirty().isEmpty())
    }

    private suspend fun local(stimulus: String, remoteId: String?, pendingSync: Boolean = false): Long =
        db.testDao().insert(
            TestEntity(
                stimulus = stimulus, finalWord = "local", status = "done", createdAt = 1, updatedAt = 100,
                deletedAt = null, remoteId = remoteId, pendingSync = pendingSync,
            ),
        )

    private fun remote(id: String, stimulus: String, finalWord: String, updatedAt: Long, deletedAt: Long? = null) =
        SyncTest(
            id = id, clientRef = null, stimulus = stimulus, status = "done", finalWord = finalWord, note = "",
            aiAnalysis = null, aiAnalysisAt = null, createdAt = 1, updatedAt = updatedAt, deletedAt = deletedAt,
            folderId = null, sourceShareToken = null, sourceLabel = null, associations = emptyList(),
        )

    private companion object {
        const val SERVER_TIME = 1000L
    }
}
