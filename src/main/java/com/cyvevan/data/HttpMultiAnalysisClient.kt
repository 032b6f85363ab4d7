/*
 * Talks to the backend's multi-analysis endpoints with blocking HttpURLConnection calls, and each
 * suspend method runs them on Dispatchers.IO. Each public method builds a URL from baseUrl and
 * sends it through one of three private helpers. Each helper returns the status code with the body
 * text, and the method hands that pair to a parsing or mapping function. No exception escapes:
 * failures become Failure, null or Pending, depending on the method.
 */
package com.cyvevan.data

import com.cyvevan.domain.localeTagFor
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class HttpMultiAnalysisClient(
    private val baseUrl: String,
    private val tokenProvider: () -> String? = { null },
    private val locale: () -> String = {
        // Device language collapsed to a backend locale tag.
        localeTagFor(Locale.getDefault().language)
    },
) : MultiAnalysisClient {

    override suspend fun start(testIds: List<String>, consent: Boolean): MultiStartResult =
        withContext(Dispatchers.IO) {
            try {
                // locale() is called on every start, so a changed locale applies to the next start
                // without rebuilding the client.
                val body = buildMultiStartBody(testIds, consent, locale())
                val (code, text) = post("$baseUrl/api/multi-analyses/start", body)
                mapMultiStartResponse(code, text)
            } catch (e: Exception) {
                // Any exception, from a malformed URL to a timeout, becomes Failure with its
                // message, or its simple class name when the message is null, e.g.
                // "SocketTimeoutException".
                MultiStartResult.Failure(e.message ?: e.javaClass.simpleName)
            }
        }

    override suspend fun retry(jobId: String): MultiStartResult =
        withContext(Dispatchers.IO) {
            try {
                val body = JSONObject().apply { put("jobId", jobId) }.toString()
                val (code, text) = post("$baseUrl/api/multi-analyses/retry", body)
                mapMultiStartResponse(code, text)
            } catch (e: Exception) {
                MultiStartResult.Failure(e.message ?: e.javaClass.simpleName)
            }
        }

    override suspend fun list(): List<MultiListItem>? = withContext(Dispatchers.IO) {
        try {
            val (code, text) = httpGet("$baseUrl/api/multi-analyses")
            // Any status other than 200 gives null, the same as a thrown exception, so callers
            // cannot tell a server error from a network failure.
            if (code == 200) parseMultiList(text) else null
        } catch (_: Exception) {
            null
        }
    }

    override suspend fun get(id: String): MultiItem? = withContext(Dispatchers.IO) {
        try {
            val (code, text) = httpGet("$baseUrl/api/multi-analyses/$id")
            if (code == 200) parseMultiItem(text) else null
        } catch (_: Exception) {
            null
        }
    }

    override suspend fun poll(jobId: String): PollResult = withContext(Dispatchers.IO) {
        try {
            // Multi jobs are polled through the shared analysis-jobs endpoint
            // and mapped like single analyses.
            val (code, text) = httpGet("$baseUrl/api/analysis-jobs/$jobId")
            mapPollResponse(code, text)
        } catch (_: Exception) {
            // A dropped connection maps to Pending, not to an error, so the caller keeps polling.
            PollResult.Pending
        }
    }

    override suspend fun shareMulti(id: String): String? = withContext(Dispatchers.IO) {
        try {
            val (code, text) = postEmpty("$baseUrl/api/multi-analyses/$id/share")
            // Unlike list and get, this passes non-200 codes and their error bodies on to
            // parseShareResponse.
            parseShareResponse(code, text)
        } catch (_: Exception) {
            null
        }
    }

    private fun post(urlStr: String, body: String): Pair<Int, String?> {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        // Longer read timeout than the GET and share calls.
        conn.readTimeout = 45_000
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        // tokenProvider is called per request, so a refreshed token is used on the next call; a
        // null token sends no Authorization header.
        tokenProvider()?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
        // The body is written and the stream closed before responseCode is read.
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        // Only status 200 reads inputStream; any other code reads errorStream, which can be null,
        // so the returned text can be null.
        val text = if (code == 200) {
            conn.inputStream.bufferedReader().use { it.readText() }
        } else {
            conn.errorStream?.bufferedReader()?.use { it.readText() }
        }
        return code to text
    }

    // Body-less POST (the share endpoint): writes an empty body.
    private fun postEmpty(urlStr: String): Pair<Int, String?> {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        tokenProvider()?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
        conn.outputStream.use { it.write(ByteArray(0)) }
        val code = conn.responseCode
        val text = if (code == 200) {
            conn.inputStream.bufferedReader().use { it.readText() }
        } else {
            conn.errorStream?.bufferedReader()?.use { it.readText() }
        }
        return code to text
    }

    private fun httpGet(urlStr: String): Pair<Int, String?> {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        conn.requestMethod = "GET"
        tokenProvider()?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
        val code = conn.responseCode
        val text = if (code == 200) {
            conn.inputStream.bufferedReader().use { it.readText() }
        } else {
            conn.errorStream?.bufferedReader()?.use { it.readText() }
        }
        return code to text
    }
}
