/*
 * Stores folders with soft deletion. Renaming and soft-deleting stamp updatedAt and set
 * pendingSync, so getDirty returns those rows for upload. markSynced then clears the flag and
 * records remoteId. The shared-receive queries act only on rows with is_foreign = 1.
 */
package com.cyvevan.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.cyvevan.data.entity.FolderEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface FolderDao {
    @Insert
    suspend fun insert(folder: FolderEntity): Long

    @Update
    suspend fun update(folder: FolderEntity)

    /**
     * Soft-deleted folders are left out. NOCASE sorts "apple" before "Banana", but it folds only
     * ASCII letters.
     */
    @Query("SELECT * FROM folders WHERE deletedAt IS NULL ORDER BY name COLLATE NOCASE ASC")
    fun observeActive(): Flow<List<FolderEntity>>

    @Query("SELECT * FROM folders WHERE deletedAt IS NULL ORDER BY name COLLATE NOCASE ASC")
    suspend fun listActive(): List<FolderEntity>

    @Query("SELECT * FROM folders WHERE id = :id")
    suspend fun getById(id: Long): FolderEntity?

    @Query("UPDATE folders SET deletedAt = :deletedAt, updatedAt = :updatedAt, pendingSync = 1 WHERE id = :id")
    suspend fun softDelete(id: Long, deletedAt: Long, updatedAt: Long)

    /**
     * Only the name and updatedAt change. The row is also flagged for upload.
     */
    @Query("UPDATE folders SET name = :name, updatedAt = :updatedAt, pendingSync = 1 WHERE id = :id")
    suspend fun rename(id: Long, name: String, updatedAt: Long)

    // ── Sync ───────────────────────────
    @Query("SELECT * FROM folders WHERE pendingSync = 1")
    suspend fun getDirty(): List<FolderEntity>

    /**
     * Includes soft-deleted and foreign folders, unlike listActive.
     */
    @Query("SELECT * FROM folders")
    suspend fun listAll(): List<FolderEntity>

    /**
     * If several rows share a remoteId, LIMIT 1 returns just one of them.
     */
    @Query("SELECT * FROM folders WHERE remoteId = :remoteId LIMIT 1")
    suspend fun getByRemoteId(remoteId: String): FolderEntity?

    /** Mark synced ONLY if not edited since [sentUpdatedAt] was read (no lost edit). */
    @Query("UPDATE folders SET pendingSync = 0, remoteId = :remoteId WHERE id = :id AND updatedAt = :sentUpdatedAt")
    suspend fun markSynced(id: Long, remoteId: String, sentUpdatedAt: Long)

    // ── Shared receive ─────
    @Query("UPDATE folders SET pendingSync = 0 WHERE is_foreign = 1")
    suspend fun clearForeignPending()

    /**
     * A local, non-foreign folder with the same remoteId is kept.
     */
    @Query("DELETE FROM folders WHERE remoteId = :remoteId AND is_foreign = 1")
    suspend fun deleteForeignByRemoteId(remoteId: String)
}
