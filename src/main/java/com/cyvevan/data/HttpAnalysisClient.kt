/*
 * Sends analysis jobs to a server and checks on them over HTTP, turning each reply into a result
 * object. start serialises the payload to JSON and POSTs it, and poll GETs a job by the id a
 * successful start returned, so start comes first. Both run on the IO dispatcher and add a bearer
 * header only when tokenProvider yields a non-null token. They read the body from the input stream
 * on 200 or the error stream otherwise, then pass code and text to mapStartResponse or
 * mapPollResponse, which hold all the interpretation.
 */
package com.cyvevan.data

import com.cyvevan.domain.AnalysisPayload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * [AnalysisClient] over HTTP: starts an analysis job, then polls it by id
 * (see [mapStartResponse]/[mapPollResponse] for the status-code mapping).
 * - Uses [HttpURLConnection] on `Dispatchers.IO`.
 */
class HttpAnalysisClient(
    private val baseUrl: String,
    private val tokenProvider: () -> String? = { null }
) : AnalysisClient {

    override suspend fun start(payload: AnalysisPayload): StartResult =
        withContext(Dispatchers.IO) {
            try {
                val body = JSONObject().apply {
                    put("stimulus", payload.stimulus)
                    put("finalWord", payload.finalWord)
                    put("note", payload.note)
                    put("locale", payload.locale)
                    put("levels", JSONObject().apply {
                        // Each level key is sent as its toString text, holding its words as a JSON
                        // array.
                        payload.levels.forEach { (level, words) ->
                            put(level.toString(), JSONArray(words))
                        }
                    })
                    put("consent", true)
                }.toString()
                val connection = URL("$baseUrl/api/analyze/start").openConnection() as HttpURLConnection
                connection.connectTimeout = 15_000
                connection.readTimeout = 45_000
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                tokenProvider()?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                // Reading responseCode sends the request and waits for the status, so headers and
                // body must be set before this line.
                val code = connection.responseCode
                // errorStream can be null, in which case text stays null and the mapper sees no
                // body.
                val text = (if (code == 200) connection.inputStream else connection.errorStream)
                    ?.bufferedReader()?.use { it.readText() }
                mapStartResponse(code, text)
            } catch (e: Exception) {
                // Any exception, such as a timeout or a malformed base URL, becomes a Failure, and
                // the exception's class name is used when its message is null.
                StartResult.Failure(e.message ?: e::class.java.simpleName)
            }
        }

    override suspend fun poll(jobId: String): PollResult = withContext(Dispatchers.IO) {
        try {
            val connection = URL("$baseUrl/api/analysis-jobs/$jobId")
                .openConnection() as HttpURLConnection
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.requestMethod = "GET"
            tokenProvider()?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            val code = connection.responseCode
            val text = (if (code == 200) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }
            mapPollResponse(code, text)
        } catch (e: Exception) {
            PollResult.Pending // network error while polling → keep waiting
        }
    }
}

/** HTTP status + body → [StartResult]. */
internal fun mapStartResponse(code: Int, body: String?): StartResult = when (code) {
    200 -> {
        // A null body, a non-JSON body or one without jobId all yield an empty id, reported as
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
        // This return leaves mapPollResponse itself, so an unparsable or missing body gives
        // Failed("empty") without the status being read.
        val o = runCatching { JSONObject(body ?: "") }.getOrElse {
            return PollResult.Failed("empty")
        }
        // A missing status reads as an empty string and falls through to "bad status".
        when (o.optString("status")) {
            "queued", "running" -> PollResult.Pending
            "done" -> {
                val analysis = o.optString("analysis", "")
                val resultId = o.optString("resultId", "")
                // When both fields are present, the analysis text wins over resultId.
                when {
                    analysis.isNotBlank() -> PollResult.Done(analysis)
                    resultId.isNotBlank() -> PollResult.DoneMulti(resultId)
                    else -> PollResult.Failed("empty")
                }
            }
            "failed" -> PollResult.Failed(o.optString("error", "failed"))
            else -> PollResult.Failed("bad status")
        }
    }
    // Only 404 yields NotFound, kept apart from the generic Failed results.
    404 -> PollResult.NotFound
    401 -> PollResult.Failed("unauthenticated")
    else -> PollResult.Failed("server error $code")
}
