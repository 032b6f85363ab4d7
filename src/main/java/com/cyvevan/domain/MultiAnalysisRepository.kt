/*
 * Runs multi-test analyses on a remote service and caches finished results through the DAO. run
 * and retryLastFailed start a job, save its id as pending in settings, then pollUntilDone polls
 * until a terminal result, clears the pending id and stores the fetched detail. resume continues a
 * pending id left in settings. refreshHistory backfills the cache from the remote list.
 */
package com.cyvevan.domain

import com.cyvevan.data.MultiAnalysisClient
import com.cyvevan.data.MultiItem
import com.cyvevan.data.MultiStartResult
import com.cyvevan.data.PollResult
import com.cyvevan.data.SettingsStore
import com.cyvevan.data.db.MultiAnalysisDao
import com.cyvevan.data.db.MultiAnalysisEntity
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import org.json.JSONArray
import org.json.JSONObject

class MultiAnalysisRepository(
    private val testRepo: TestRepository,
    private val client: MultiAnalysisClient,
    private val dao: MultiAnalysisDao,
    private val settings: SettingsStore,
    private val syncNow: suspend () -> Unit,
    private val pollDelayMs: Long = 3000L,
) {
    fun history(): Flow<List<MultiAnalysisEntity>> = dao.observeAll()

    suspend fun run(localTestIds: List<Long>): MultiRunOutcome {
        // Sync runs before the lookup below, which needs each local test to carry a remoteId.
        syncNow()
        // A missing test or a null remoteId returns not_synced from run itself, so no job is
        // started when any test is unsynced.
        val remoteIds = localTestIds.map { id ->
            testRepo.getTest(id)?.remoteId ?: return MultiRunOutcome.Error("not_synced")
        }
        return when (val start = client.start(remoteIds, true)) {
            is MultiStartResult.Started -> {
                // Saved before polling, so resume can continue this job if this call stops early.
                settings.pendingMultiJobId = start.jobId
                pollUntilDone(start.jobId)
            }
            is MultiStartResult.Failure -> MultiRunOutcome.Error(start.reason)
        }
    }

    suspend fun resume(): MultiRunOutcome? {
        val jobId = settings.pendingMultiJobId ?: return null
        return pollUntilDone(jobId)
    }

    suspend fun retryLastFailed(): MultiRunOutcome? {
        val failed = settings.failedMultiJobId ?: return null
        return when (val start = client.retry(failed)) {
            is MultiStartResult.Started -> {
                settings.failedMultiJobId = null
                settings.pendingMultiJobId = start.jobId
                pollUntilDone(start.jobId)
            }
            is MultiStartResult.Failure -> MultiRunOutcome.Error(start.reason)
        }
    }

    /** Backfill cached history with remote analyses not yet stored locally. */
    suspend fun refreshHistory() {
        val remote = client.list() ?: return
        val existing = dao.allIds().toSet()
        // Only ids absent locally are fetched; failed gets and items without structuredJson are
        // dropped, which toEntity requires because it asserts structuredJson is non-null.
        val toStore = remote.filter { it.id !in existing }.mapNotNull { info ->
            client.get(info.id)?.takeIf { it.structuredJson != null }?.toEntity()
        }
        if (toStore.isNotEmpty()) dao.upsertAll(toStore)
    }

    private suspend fun pollUntilDone(jobId: String): MultiRunOutcome {
        // There is no retry limit; only a non-Pending result ends the loop, with pollDelayMs (3000
        // by default) between polls.
        while (true) {
            when (val r = client.poll(jobId)) {
                is PollResult.DoneMulti -> {
                    settings.pendingMultiJobId = null
                    val detail = client.get(r.resultId) ?: return MultiRunOutcome.Error("fetch_failed")
                    // Done is still returned when structuredJson is null, but then nothing is
                    // cached.
                    detail.structuredJson?.let { dao.upsertAll(listOf(detail.toEntity())) }
                    return MultiRunOutcome.Done(r.resultId)
                }
                is PollResult.Done -> {
                    settings.pendingMultiJobId = null
                    return MultiRunOutcome.Error("bad status")
                }
                is PollResult.Failed -> {
                    settings.pendingMultiJobId = null
                    // Kept so retryLastFailed can restart this job later.
                    settings.failedMultiJobId = jobId
                    return MultiRunOutcome.Error(r.reason)
                }
                PollResult.NotFound -> {
                    settings.pendingMultiJobId = null
                    return MultiRunOutcome.Error("expired")
                }
                PollResult.Pending -> delay(pollDelayMs)
            }
        }
    }
}

/**
 * Programs are stored as one comma-joined string, and tests as a JSON array of objects with id,
 * stimulus and finalWord.
 */
private fun MultiItem.toEntity() = MultiAnalysisEntity(
    id,
    structuredJson!!,
    programs.joinToString(","),
    testCount,
    createdAt,
    JSONArray(tests.map { t ->
        JSONObject().put("id", t.id).put("stimulus", t.stimulus).put("finalWord", t.finalWord)
    }).toString(),
)
