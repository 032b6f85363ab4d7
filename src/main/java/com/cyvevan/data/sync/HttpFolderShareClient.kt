/*
 * Sends folder share, join and leave requests over HTTP. Each override switches to the IO
 * dispatcher, builds a one-field JSON body and sends it through postJson, then hands the response
 * text to the matching parser from FolderShareClient.kt. postJson returns null for any non-2xx
 * status or exception, so every failure becomes null, or false for leaveFolder. The only state is
 * baseUrl, which is joined to each path by plain concatenation, so a trailing slash on it produces
 * a double slash.
 */
package com.cyvevan.data.sync

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class HttpFolderShareClient(private val baseUrl: String) : FolderShareClient {

    override suspend fun joinFolder(bearer: String, token: String): String? = withContext(Dispatchers.IO) {
        postJson("/api/folders/join", bearer, JSONObject().put("token", token))?.let { parseJoinFolderId(it) }
    }

    override suspend fun leaveFolder(bearer: String, folderId: String): Boolean = withContext(Dispatchers.IO) {
        // The elvis covers a null from postJson, where let is skipped, so a failed request and a
        // not-ok answer both give false.
        postJson("/api/folders/leave", bearer, JSONObject().put("folderId", folderId))?.let { parseLeaveOk(it) } ?: false
    }

    override suspend fun shareFolder(bearer: String, folderId: String, permission: String): String? =
        withContext(Dispatchers.IO) {
            // The folder id goes into the path, while permission is the only field in the body.
            postJson("/api/folders/$folderId/share", bearer, JSONObject().put("permission", permission))
                ?.let { parseFolderShareUrl(it) }
        }

    /** POSTs `body` as JSON; returns the response body on 2xx, otherwise null. */
    private fun postJson(path: String, bearer: String, body: JSONObject): String? =
        try {
            val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
            // Both values are in milliseconds, 15 s to connect and 20 s per read; exceeding either
            // throws and ends in the catch below.
            connection.connectTimeout = 15000
            connection.readTimeout = 20000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $bearer")
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            // Reading responseCode sends the request and blocks until headers arrive, which is why
            // the body is written first.
            val code = connection.responseCode
            if (code in 200..299) {
                connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } else {
                // Drain the error body; the result is still a failure.
                connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                null
            }
        } catch (_: Exception) {
            // Catches malformed URLs, I/O errors and timeouts, so callers never see an exception.
            null
        }
}
