@file:JvmName("HttpAnalysisClientKt")

package com.cyvevan.data

import org.json.JSONObject

/** HTTP status + body → [StartResult]. */
internal fun mapStartResponse(code: Int, body: String?): StartResult = when (code) {
    200 -> {
        // A null body, invalid JSON or missing jobId all end up as "", reported as
        // Failure("empty").
        val jobId = runCatching { JSONObject(body ?: "").optString("jobId", "") }.getOrDefault("")
        if (jobId.isBlank()) StartResult.Failure("empty") else StartResult.Started(jobId)
    }
    401 -> StartResult.Failure("unauthenticated")
    402 -> StartResult.Failure("no_balance")
    403 -> StartResult.Failure("no_consent")
    else -> StartResult.Failure("server error $code")
}

/** HTTP status + body → [PollResult]. */
internal fun mapPollResponse(code: Int, body: String?): PollResult = when (code) {
    200 -> {
        // getOrElse is inline, so this return leaves mapPollResponse itself.
        val o = runCatching { JSONObject(body ?: "") }.getOrElse {
            return PollResult.Failed("empty")
        }
        // A missing status reads as "" and falls through to "bad status".
        when (o.optString("status")) {
            "queued", "running" -> PollResult.Pending
            "done" -> {
                val analysis = o.optString("analysis", "")
                val resultId = o.optString("resultId", "")
                when {
                    // Inline analysis text wins when both analysis and resultId are present.
                    analysis.isNotBlank() -> PollResult.Done(analysis)
                    resultId.isNotBlank() -> PollResult.DoneMulti(resultId)
                    else -> PollResult.Failed("empty")
                }
            }
            "failed" -> PollResult.Failed(o.optString("error", "failed"))
            else -> PollResult.Failed("bad status")
        }
    }
    404 -> PollResult.NotFound
    401 -> PollResult.Failed("unauthenticated")
    else -> PollResult.Failed("server error $code")
}
