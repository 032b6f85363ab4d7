/*
 * Runs one two-way sync between the local Room database and the server. Dirty local folders are
 * pushed first, then dirty tests with their associations, and then everything changed since the
 * stored watermark is pulled and applied. Pulled own folders are applied before own tests, and
 * shared folders before foreign tests, with the folder list re-read between stages so server
 * folder ids map to local ids. A strictly newer updatedAt wins conflicts, and each test row is
 * written together with its associations in one transaction. The watermark advances only after
 * every stage succeeds.
 */
package com.cyvevan.domain

import androidx.room.withTransaction
import com.cyvevan.data.SecureAuthStore
import com.cyvevan.data.SyncStore
import com.cyvevan.data.db.AppDatabase
import com.cyvevan.data.db.AssociationDao
import com.cyvevan.data.db.FolderDao
import com.cyvevan.data.db.TestDao
import com.cyvevan.data.entity.AssociationEntity
import com.cyvevan.data.entity.FolderEntity
import com.cyvevan.data.entity.TestEntity
import com.cyvevan.data.sync.SyncAssoc
import com.cyvevan.data.sync.SyncClient
import com.cyvevan.data.sync.SyncFolder
import com.cyvevan.data.sync.SyncTest
import com.cyvevan.data.sync.schemaLevelToSize
import com.cyvevan.data.sync.sizeToSchemaLevel

/**
 * Resolve a local folder id to its server ULID.
 * Returns null when localId is null, when no folder has that id, and when the
 * folder has no remoteId.
 */
fun folderRemoteIdFor(localId: Long?, folders: List<FolderEntity>): String? =
    localId?.let { id -> folders.find { it.id == id }?.remoteId }

/**
 * Resolve a server ULID to a local folder id.
 * Returns null both when ulid is null and when the server ULID isn't found
 * locally.
 */
fun localFolderIdFor(ulid: String?, folders: List<FolderEntity>): Long? =
    ulid?.let { u -> folders.find { f -> f.remoteId == u }?.id }

/**
 * Keeps no state of its own between runs: the watermark lives in SyncStore, and pending rows are
 * found through the DAOs.
 */
class SyncEngine(
    private val db: AppDatabase,
    private val testDao: TestDao,
    private val assocDao: AssociationDao,
    private val client: SyncClient,
    private val authStore: SecureAuthStore,
    private val syncStore: SyncStore,
    private val folderDao: FolderDao,
) {
    /**
     * Any push or pull failure returns Error at once. Rows already marked synced stay that way,
     * but the watermark keeps its old value, so the next run pulls the same range again.
     */
    suspend fun sync(): SyncOutcome {
        // Without a token, nothing is read or sent.
        val token = authStore.token() ?: return SyncOutcome.NotLoggedIn

        // 1) push folders (own ones) first — tests reference them by remote id.
        val dirtyFolders = folderDao.getDirty()
        if (dirtyFolders.isNotEmpty()) {
            // A folder without a remoteId is sent with its clientUid as clientRef, so the server
            // response can map it back.
            val pushFolders = dirtyFolders.map { folder ->
                SyncFolder(
                    id = folder.remoteId,
                    clientRef = if (folder.remoteId == null) folder.clientUid else null,
                    name = folder.name,
                    createdAt = folder.createdAt,
                    updatedAt = folder.updatedAt,
                    deletedAt = folder.deletedAt,
                )
            }
            // Folders go in their own push with an empty test list, before tests are built, so
            // tests can reference server ids assigned here.
            val pushResp = client.push(token, pushFolders, emptyList())
                ?: return SyncOutcome.Error("push_failed")

            for (folder in dirtyFolders) {
                // The existing remoteId wins, otherwise the id the server returned for the
                // clientUid. If neither exists, the folder stays dirty and is sent again on the
                // next run.
                val remoteId = folder.remoteId ?: pushResp.folderIdMap[folder.clientUid] ?: continue
                folderDao.markSynced(folder.id, remoteId, folder.updatedAt)
            }
        }

        // 2) build folder remote-id lookup for tests.
        val folders = folderDao.listAll()

        // 3) push dirty tests.
        val dirty = testDao.getDirty()
        var pushed = 0
        if (dirty.isNotEmpty()) {
            val pushTests = dirty.map { test ->
                val pushAssocs = if (test.deletedAt == null && test.status != "deleted") {
                    assocDao.getForTest(test.id).map {
                        SyncAssoc(sizeToSchemaLevel(it.level), it.position, it.text)
                    }
                } else emptyList()
                // folderId is the remoteId from the list read after the folder push. It is null
                // when the test has no folder or the folder still lacks a remoteId. Local status
                // "deleted" is sent as "done", while deletedAt is sent unchanged.
                SyncTest(
                    id = test.remoteId,
                    clientRef = if (test.remoteId == null) test.clientUid else null,
                    stimulus = test.stimulus,
                    status = if (test.status == "deleted") "done" else test.status,
                    finalWord = test.finalWord,
                    note = test.note,
                    aiAnalysis = test.aiAnalysis,
                    aiAnalysisAt = test.aiAnalysisAt,
                    createdAt = test.createdAt,
                    updatedAt = test.updatedAt,
                    deletedAt = test.deletedAt,
                    folderId = folderRemoteIdFor(test.folderId, folders),
                    sourceShareToken = test.sourceShareToken,
                    sourceLabel = test.sourceLabel,
                    associations = pushAssocs,
                )
            }
            val pushResp = client.push(token, emptyList(), pushTests)
                ?: return SyncOutcome.Error("push_failed")

            for (test in dirty) {
                // Uses the same mapping as for folders, keyed by clientUid in idMap; unmapped
                // tests stay dirty.
                val remoteId = test.remoteId ?: pushResp.idMap[test.clientUid] ?: continue
                testDao.markSynced(test.id, remoteId, test.updatedAt)
            }
            // Counts every dirty test sent, including any left unmapped above.
            pushed = dirty.size
        }

        // After onLogin switches account this is 0L, so the pull starts from zero.
        val since = syncStore.lastSyncAt
        val pullResp = client.pull(token, since) ?: return SyncOutcome.Error("pull_failed")

        // 4) apply folder(s) first (assign local ids before tests reference them).
        for (sf in pullResp.folders) {
            // Entries without an id cannot be matched locally and are skipped.
            val fid = sf.id ?: continue
            val local = folderDao.getByRemoteId(fid)
            if (local == null) {
                // A folder deleted on the server that was never stored locally is not created.
                if (sf.deletedAt == null) {
                    folderDao.insert(
                        FolderEntity(name = sf.name, createdAt = sf.createdAt, updatedAt = sf.updatedAt,
                            deletedAt = sf.deletedAt, remoteId = fid, pendingSync = false)
                    )
                }
            } else if (sf.updatedAt > local.updatedAt) {
                // Only a strictly newer server updatedAt overwrites; on equal times the local row
                // is kept. The name and tombstone are replaced, and the row is no longer pending.
                folderDao.update(local.copy(name = sf.name, updatedAt = sf.updatedAt,
                    deletedAt = sf.deletedAt, pendingSync = false))
            }
        }

        // 5) apply pulled tests.
        val foldersAfterPull = folderDao.listAll() // refreshed with newly assigned local ids
        // Counts own tests inserted or overwritten; shared folders and foreign tests are not
        // included.
        var applied = 0
        for (st in pullResp.tests) {
            val rid = st.id ?: continue
            val local = testDao.getByRemoteId(rid)
            if (local == null) {
                // A tombstone for a test this device never had needs no row.
                if (st.deletedAt != null) continue
                // The transaction commits the test row and its associations together.
                db.withTransaction { insertFromRemote(st, rid, foldersAfterPull) }
                applied++
            } else if (st.updatedAt > local.updatedAt) {
                // A newer server copy replaces the local one: server updatedAt 200 overwrites
                // local 150, while 150 or below changes nothing.
                db.withTransaction { overwriteFromRemote(local, st, foldersAfterPull) }
                applied++
            }
        }

        // 5b) folders shared with this user by others, then their tests.
        for (sf in pullResp.sharedFolders) {
            val local = folderDao.getByRemoteId(sf.id)
            // Removing a shared folder deletes its foreign tests first, by local folder id, and
            // then the folder row itself.
            if (sf.deletedAt != null) {
                if (local != null) {
                    testDao.deleteForeignInFolder(local.id)
                    folderDao.deleteForeignByRemoteId(sf.id)
                }
            } else if (local == null) {
                // A newly shared folder is stored as foreign with its owner label and permission,
                // using joinedAt as its creation time.
                folderDao.insert(
                    FolderEntity(
                        name = sf.name,
                        createdAt = sf.joinedAt,
                        updatedAt = sf.updatedAt,
                        deletedAt = null,
                        remoteId = sf.id,
                        pendingSync = false,
                        remoteOwnerLabel = sf.ownerLabel,
                        sharedPermission = sf.permission,
                        foreign = true,
                    )
                )
            } else {
                // An existing row is refreshed and set to foreign and undeleted.
                folderDao.update(
                    local.copy(
                        name = sf.name,
                        updatedAt = sf.updatedAt,
                        deletedAt = null,
                        foreign = true,
                        remoteOwnerLabel = sf.ownerLabel,
                        sharedPermission = sf.permission,
                        pendingSync = false,
                    )
                )
            }
        }

        // Re-read so foreign tests can resolve folders inserted in the shared-folder step.
        val foldersWithShared = folderDao.listAll()
        for (ft in pullResp.foreignTests) {
            val rid = ft.id ?: continue
            val local = testDao.getByRemoteId(rid)
            // Foreign deletions remove the local row instead of keeping a tombstone.
            if (ft.deletedAt != null) {
                if (local != null) testDao.deleteForeignByRemoteId(rid)
                continue
            }
            // Null when the test has no folder or its folder has no local row.
            val localFolderId = localFolderIdFor(ft.folderId, foldersWithShared)
            if (local == null) {
                db.withTransaction {
                    // Inserted as foreign, with the owner label from the server.
                    val localId = testDao.insert(
                        TestEntity(
                            stimulus = ft.stimulus,
                            finalWord = ft.finalWord,
                            note = ft.note,
                            status = ft.status,
                            createdAt = ft.createdAt,
                            updatedAt = ft.updatedAt,
                            deletedAt = ft.deletedAt,
                            aiAnalysis = ft.aiAnalysis,
                            aiAnalysisAt = ft.aiAnalysisAt,
                            remoteId = rid,
                            pendingSync = false,
                            folderId = localFolderId,
                            sourceShareToken = ft.sourceShareToken,
                            sourceLabel = ft.sourceLabel,
                            ownerLabel = ft.ownerLabel,
                            foreign = true,
                        )
                    )
                    writeAssocs(localId, ft.associations)
                }
            } else if (ft.updatedAt > local.updatedAt) {
                db.withTransaction {
                    // Uses the same strict updatedAt comparison as own tests; ownerLabel and
                    // foreign keep their local values.
                    testDao.update(
                        local.copy(
                            stimulus = ft.stimulus,
                            finalWord = ft.finalWord,
                            note = ft.note,
                            status = ft.status,
                            updatedAt = ft.updatedAt,
                            deletedAt = ft.deletedAt,
                            aiAnalysis = ft.aiAnalysis,
                            aiAnalysisAt = ft.aiAnalysisAt,
                            pendingSync = false,
                            folderId = localFolderId,
                            sourceShareToken = ft.sourceShareToken,
                            sourceLabel = ft.sourceLabel,
                        )
                    )
                    // Old associations are deleted before writing, since upsert alone would leave
                    // rows the server no longer sends.
                    assocDao.deleteForTest(local.id)
                    writeAssocs(local.id, ft.associations)
                }
            }
        }

        // 6) advance the watermark to the server clock of this pull.
        syncStore.lastSyncAt = pullResp.serverTime
        // Ok(pulled = 3, pushed = 2) reaches the coordinator as Synced(5).
        return SyncOutcome.Ok(pulled = applied, pushed = pushed)
    }

    /**
     * Runs inside the caller's transaction. Status becomes "deleted" whenever deletedAt is set,
     * and folderId resolves through the refreshed folder list.
     */
    private suspend fun insertFromRemote(
        st: SyncTest,
        rid: String,
        folders: List<FolderEntity>,
    ) {
        val localId = testDao.insert(
            TestEntity(
                stimulus = st.stimulus,
                finalWord = st.finalWord,
                note = st.note,
                status = if (st.deletedAt != null) "deleted" else st.status,
                createdAt = st.createdAt,
                updatedAt = st.updatedAt,
                deletedAt = st.deletedAt,
                aiAnalysis = st.aiAnalysis,
                aiAnalysisAt = st.aiAnalysisAt,
                remoteId = rid,
                pendingSync = false,
                folderId = localFolderIdFor(st.folderId, folders),
                sourceShareToken = st.sourceShareToken,
                sourceLabel = st.sourceLabel,
            )
        )
        writeAssocs(localId, st.associations)
    }

    /**
     * Overwrites the server fields while keeping the local id, createdAt and any field not copied,
     * then replaces the associations.
     */
    private suspend fun overwriteFromRemote(
        local: TestEntity,
        st: SyncTest,
        folders: List<FolderEntity>,
    ) {
        testDao.update(
            local.copy(
                stimulus = st.stimulus,
                finalWord = st.finalWord,
                note = st.note,
                status = if (st.deletedAt != null) "deleted" else st.status,
                updatedAt = st.updatedAt,
                deletedAt = st.deletedAt,
                aiAnalysis = st.aiAnalysis,
                aiAnalysisAt = st.aiAnalysisAt,
                pendingSync = false,
                folderId = localFolderIdFor(st.folderId, folders),
                sourceShareToken = st.sourceShareToken,
                sourceLabel = st.sourceLabel,
            )
        )
        assocDao.deleteForTest(local.id)
        writeAssocs(local.id, st.associations)
    }

    /**
     * Levels arrive in schema form and are converted with schemaLevelToSize. Each association is
     * upserted individually, so an empty list writes nothing.
     */
    private suspend fun writeAssocs(testId: Long, assocs: List<SyncAssoc>) {
        for (a in assocs) {
            assocDao.upsert(
                AssociationEntity(
                    testId = testId, level = schemaLevelToSize(a.level),
                    position = a.position, text = a.word
                )
            )
        }
    }
}
