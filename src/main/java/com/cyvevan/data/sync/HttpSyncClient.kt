/*
 * Implements SyncClient over HttpURLConnection on Dispatchers.IO: pull sends a GET with since in
 * the query, and push POSTs folders and tests as one JSON object. Both requests go through open
 * for the URL, timeouts and Bearer header, then through readBody. Any exception becomes null.
 */
package com.cyvevan.data.sync

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Реальный HTTP-клиент к серверу синхронизации. */
class HttpSyncClient(private val baseUrl: String) : SyncClient {

    override suspend fun pull(token: String, since: Long): PullResult? = withContext(Dispatchers.IO) {
        try {
            val conn = open("/api/sync?since=$since", "GET", token)
            // A non-2xx status still yields a body (the error stream or an empty string), so
            // parsePull receives it without a status check.
            val body = readBody(conn, conn.responseCode)
            parsePull(body)
        } catch (_: Exception) {
            null // офлайн / сервер недоступен
        }
    }

    override suspend fun push(
        token: String,
        folders: List<SyncFolder>,
        tests: List<SyncTest>,
    ): PushResult? = withContext(Dispatchers.IO) {
        try {
            val json = JSONObject().apply {
                val fa = JSONArray(); folders.forEach { fa.put(syncFolderToJson(it)) }; put("folders", fa)
                val ta = JSONArray(); tests.forEach { ta.put(syncTestToJson(it)) }; put("tests", ta)
            }.toString()
            val conn = open("/api/sync", "POST", token).apply {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            // The JSON is sent as UTF-8 bytes, the same charset readBody uses. The stream is
            // closed before responseCode is read.
            conn.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
            val body = readBody(conn, conn.responseCode)
            parsePush(body)
        } catch (_: Exception) {
            null
        }
    }

    private fun open(path: String, method: String, token: String): HttpURLConnection {
        return (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
            // Timeouts are in milliseconds: 15 s to connect and 30 s per read.
            connectTimeout = 15_000
            readTimeout = 30_000
            requestMethod = method
            setRequestProperty("Authorization", "Bearer $token")
        }
    }

    private fun readBody(conn: HttpURLConnection, status: Int): String {
        return if (status in 200..299) {
            conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } else {
            // errorStream can be null, so this falls back to an empty string.
            conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        }
    }
}
