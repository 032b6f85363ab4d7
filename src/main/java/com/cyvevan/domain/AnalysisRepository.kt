/*
 * Runs a remote analysis for a stored test. It loads the test and its associations, builds a
 * payload with the current locale, starts a job and records the job id on the test, then polls
 * until a terminal result. The recorded id lets resume continue the same job later, and every
 * terminal poll result clears it again.
 */
package com.cyvevan.domain

import com.cyvevan.data.AnalysisClient
import com.cyvevan.data.PollResult
import com.cyvevan.data.StartResult
import com.cyvevan.data.entity.TestEntity
import kotlinx.coroutines.delay

class AnalysisRepository(
    private val repo: TestRepository,
    private val client: AnalysisClient,
    private val locale: () -> String = { "ru" },
    private val now: () -> Long = { System.currentTimeMillis() },
    private val pollDelayMs: Long = 3_000L
) {
    suspend fun analyze(testId: Long): AnalysisOutcome {
        // A missing test or a failed start returns an Error before any job id is stored.
        val test = repo.getTest(testId) ?: return AnalysisOutcome.Error("test not found")
        val associations = repo.getAssociations(testId)
        val payload = buildAnalysisPayload(test, associations, locale())
        val jobId = when (val s = client.start(payload)) {
            is StartResult.Started -> s.jobId
            is StartResult.Failure -> return AnalysisOutcome.Error(s.reason)
        }
        // The id is saved before polling so that resume can find the job if polling stops early.
        repo.setPendingAnalysisJob(testId, jobId)
        return pollUntilDone(testId, jobId)
    }

    /** Продолжает опрос уже сохранённого незавершённого job. null — job нет. */
    suspend fun resume(testId: Long): AnalysisOutcome? {
        val jobId = repo.getTest(testId)?.pendingAnalysisJobId ?: return null
        return pollUntilDone(testId, jobId)
    }

    // The loop has no attempt limit, and each Pending result waits pollDelayMs (3000 ms by
    // default) before the next poll.
    private suspend fun pollUntilDone(testId: Long, jobId: String): AnalysisOutcome {
        while (true) {
            when (val p = client.poll(jobId)) {
                PollResult.Pending -> delay(pollDelayMs)
                is PollResult.Done -> {
                    // The result text is stored with the timestamp from now(), and only then is
                    // the job id cleared.
                    repo.saveAnalysis(testId, p.text, now())
                    repo.setPendingAnalysisJob(testId, null)
                    return AnalysisOutcome.Done
                }
                is PollResult.DoneMulti -> { // терминальная ошибка
                    repo.setPendingAnalysisJob(testId, null)
                    return AnalysisOutcome.Error("bad status")
                }
                is PollResult.Failed -> {
                    repo.setPendingAnalysisJob(testId, null)
                    return AnalysisOutcome.Error(p.reason)
                }
                PollResult.NotFound -> {
                    repo.setPendingAnalysisJob(testId, null)
                    return AnalysisOutcome.Error("expired")
                }
            }
        }
    }
}
