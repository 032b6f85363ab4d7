package com.cyvevan.domain

import androidx.room.withTransaction
import com.cyvevan.data.db.AppDatabase
import com.cyvevan.data.db.FolderDao
import com.cyvevan.data.db.TestDao
import com.cyvevan.data.entity.FolderEntity
import kotlinx.coroutines.flow.Flow

/**
 * Единый путь изменений папок и принадлежности тестов.
 */
class FolderRepository(
    private val db: AppDatabase,
    private val folderDao: FolderDao,
    private val testDao: TestDao,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    fun observeActive(): Flow<List<FolderEntity>> = folderDao.observeActive()

    suspend fun listActive(): List<FolderEntity> = folderDao.listActive()

    suspend fun create(name: String): Long {
        val t = now()
        // New folders start dirty, with createdAt equal to updatedAt.
        return folderDao.insert(FolderEntity(name = name, createdAt = t, updatedAt = t, pendingSync = true))
    }

    suspend fun rename(id: Long, name: String) {
        folderDao.rename(id, name, now())
    }

    suspend fun moveTest(testId: Long, folderId: Long?) {
        testDao.setFolder(testId, folderId, now())
        // setFolder leaves pendingSync alone; a move is a user edit and must reach the server.
        testDao.touch(testId, now())
    }

    /** Удаляет папку: её тесты уходят в корень. */
    suspend fun deleteFolderOnly(id: Long): Unit = db.withTransaction {
        // One timestamp is shared by the test and folder updates inside a single transaction.
        val time = now()
        testDao.unfileFolder(id, time)
        folderDao.softDelete(id, time, time)
    }

    /** Удаляет папку вместе с её тестами. */
    suspend fun deleteFolderWithTests(id: Long): Unit = db.withTransaction {
        val time = now()
        testDao.softDeleteInFolder(id, time)
        folderDao.softDelete(id, time, time)
    }

    /** Локально убирает чужую папку: её чужие тесты удаляются, остальные уходят в корень. */
    suspend fun removeForeignFolderLocally(localFolderId: Long, remoteId: String): Unit = db.withTransaction {
        val time = now()
        // Order matters here. If the folder were unfiled first, its foreign tests would move to
        // the root, where deleteForeignInFolder no longer finds them. Only the remaining tests
        // reach the root.
        testDao.deleteForeignInFolder(localFolderId)
        testDao.unfileFolder(localFolderId, time)
        folderDao.deleteForeignByRemoteId(remoteId)
    }
}
