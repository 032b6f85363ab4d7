/*
 * Stores tests and their lifecycle. Most editing queries stamp updatedAt and set pendingSync = 1,
 * which is what getDirty selects for upload. markSynced clears the flag only if updatedAt is still
 * the value that was sent. Deletion is soft through deletedAt, and each list filters on status,
 * deletedAt and is_foreign. Received tests have is_foreign = 1 and are kept apart from the user's
 * own lists, and the shared-receive queries clear their pending flag or delete them outright.
 */
package com.cyvevan.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.cyvevan.data.entity.TestEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface TestDao {
    @Insert
    suspend fun insert(test: TestEntity): Long

    @Update
    suspend fun update(test: TestEntity)

    /**
     * Emits null while no row has this id, including after a hard delete.
     */
    @Query("SELECT * FROM tests WHERE id = :id")
    fun observeById(id: Long): Flow<TestEntity?>

    @Query("SELECT * FROM tests WHERE deletedAt IS NULL AND status = 'draft' ORDER BY createdAt DESC")
    fun observeDrafts(): Flow<List<TestEntity>>

    /**
     * Only the user's own finished tests appear here. Received ones are left to
     * observeForeignDone.
     */
    @Query("SELECT * FROM tests WHERE deletedAt IS NULL AND status = 'done' AND is_foreign = 0 ORDER BY createdAt DESC")
    fun observeDone(): Flow<List<TestEntity>>

    /** Done tests received from folders that others share with this user. */
    @Query("SELECT * FROM tests WHERE deletedAt IS NULL AND status = 'done' AND is_foreign = 1 ORDER BY createdAt DESC")
    fun observeForeignDone(): Flow<List<TestEntity>>

    /** A folder being deleted: unfile its tests (move to root), never lose them. */
    @Query("UPDATE tests SET folderId = NULL, updatedAt = :updatedAt WHERE folderId = :folderId")
    suspend fun unfileFolder(folderId: Long, updatedAt: Long)

    /** Move/unfile a single test (null folderId = root). */
    @Query("UPDATE tests SET folderId = :folderId, updatedAt = :updatedAt WHERE id = :id")
    suspend fun setFolder(id: Long, folderId: Long?, updatedAt: Long)

    /**
     * Lists soft-deleted tests of any status and origin, most recently deleted first.
     */
    @Query("SELECT * FROM tests WHERE deletedAt IS NOT NULL ORDER BY deletedAt DESC")
    fun observeDeleted(): Flow<List<TestEntity>>

    /** Drafts that came from a remote source (remoteId set). */
    @Query("SELECT * FROM tests WHERE deletedAt IS NULL AND status = 'draft' AND remoteId IS NOT NULL ORDER BY createdAt DESC")
    fun observeImported(): Flow<List<TestEntity>>

    /**
     * A single query both deletes and restores: passing a non-null deletedAt moves the test into
     * observeDeleted, and passing null with status 'draft' returns it to the drafts.
     */
    @Query("UPDATE tests SET status = :status, deletedAt = :deletedAt, updatedAt = :updatedAt, pendingSync = 1 WHERE id = :id")
    suspend fun updateStatus(id: Long, status: String, deletedAt: Long?, updatedAt: Long)

    @Query("UPDATE tests SET note = :note, updatedAt = :updatedAt, pendingSync = 1 WHERE id = :id")
    suspend fun updateNote(id: Long, note: String?, updatedAt: Long)

    @Query("UPDATE tests SET finalWord = :finalWord, updatedAt = :updatedAt, pendingSync = 1 WHERE id = :id")
    suspend fun updateFinalWord(id: Long, finalWord: String?, updatedAt: Long)

    /**
     * Setting status to 'done' moves the row out of observeDrafts and into observeDone, or into
     * the search results for a foreign row.
     */
    @Query("UPDATE tests SET finalWord = :finalWord, status = 'done', updatedAt = :updatedAt, pendingSync = 1 WHERE id = :id")
    suspend fun finishTest(id: Long, finalWord: String, updatedAt: Long)

    /**
     * Hard delete of the tests row only. This query leaves the associations rows alone.
     */
    @Query("DELETE FROM tests WHERE id = :id")
    suspend fun deleteById(id: Long)

    /**
     * Leaves updatedAt and pendingSync unchanged, so a markSynced that is already in flight still
     * matches its sentUpdatedAt.
     */
    @Query("UPDATE tests SET pendingAnalysisJobId = :jobId WHERE id = :id")
    suspend fun setPendingAnalysisJob(id: Long, jobId: String?)

    /**
     * Queues the test for upload without changing any content field.
     */
    @Query("UPDATE tests SET updatedAt = :updatedAt, pendingSync = 1 WHERE id = :id")
    suspend fun touch(id: Long, updatedAt: Long)

    /**
     * aiAnalysisAt records when the text was produced, separately from the updatedAt edit stamp.
     */
    @Query("UPDATE tests SET aiAnalysis = :text, aiAnalysisAt = :at, updatedAt = :updatedAt, pendingSync = 1 WHERE id = :id")
    suspend fun setAnalysis(id: Long, text: String, at: Long, updatedAt: Long)

    /**
     * Searches both done and draft tests of the user's own. Each flag turns on one field, and with
     * all flags false nothing matches. COALESCE makes a NULL field compare as '', and the pattern
     * is not escaped, so % and _ act as wildcards and an empty pattern matches every row in an
     * enabled field. Example: pattern "sun" with inResult true matches finalWord "Sunday", because
     * LIKE ignores ASCII case.
     */
    @Query("""
        SELECT * FROM tests
        WHERE deletedAt IS NULL AND status IN ('done', 'draft') AND is_foreign = 0
          AND (
            (:inStimulus = 1 AND COALESCE(stimulus, '') LIKE '%' || :pattern || '%')
            OR
            (:inResult = 1 AND COALESCE(finalWord, '') LIKE '%' || :pattern || '%')
            OR
            (:inAssociations = 1 AND EXISTS (
              SELECT 1 FROM associations a
              WHERE a.testId = tests.id AND a.word LIKE '%' || :pattern || '%'
            ))
          )
        ORDER BY createdAt DESC
    """)
    /**
     * Room binds each Boolean as 1 or 0, which is what the :inX = 1 tests compare against.
     */
    fun searchDone(pattern: String, inStimulus: Boolean, inResult: Boolean, inAssociations: Boolean): Flow<List<TestEntity>>

    // ── Sync ──
    @Query("SELECT * FROM tests WHERE pendingSync = 1")
    suspend fun getDirty(): List<TestEntity>

    /**
     * If several rows share a remoteId, only one is returned.
     */
    @Query("SELECT * FROM tests WHERE remoteId = :remoteId LIMIT 1")
    suspend fun getByRemoteId(remoteId: String): TestEntity?

    @Query("SELECT * FROM tests WHERE id = :id")
    suspend fun getById(id: Long): TestEntity?

    @Query("SELECT id FROM tests WHERE remoteId = :remoteId LIMIT 1")
    suspend fun idByRemoteId(remoteId: String): Long?

    /** Mark synced ONLY if not edited since [sentUpdatedAt] was read (no lost edit). */
    @Query("UPDATE tests SET pendingSync = 0, remoteId = :remoteId WHERE id = :id AND updatedAt = :sentUpdatedAt")
    suspend fun markSynced(id: Long, remoteId: String, sentUpdatedAt: Long)

    // ── Shared receive ──────────────────────────────
    @Query("UPDATE tests SET deletedAt = :now, pendingSync = 0 WHERE folderId = :folderId AND is_foreign = 0")
    suspend fun softDeleteInFolder(folderId: Long, now: Long)

    /**
     * Only received copies are removed. A local test with the same remoteId stays.
     */
    @Query("DELETE FROM tests WHERE remoteId = :remoteId AND is_foreign = 1")
    suspend fun deleteForeignByRemoteId(remoteId: String)

    /**
     * Received tests in the folder are deleted outright, unlike the soft delete of the user's own
     * tests in softDeleteInFolder.
     */
    @Query("DELETE FROM tests WHERE folderId = :localFolderId AND is_foreign = 1")
    suspend fun deleteForeignInFolder(localFolderId: Long)

    /**
     * Keeps received tests out of getDirty, so they are not uploaded as the user's own.
     */
    @Query("UPDATE tests SET pendingSync = 0 WHERE is_foreign = 1")
    suspend fun clearForeignPending()
}
