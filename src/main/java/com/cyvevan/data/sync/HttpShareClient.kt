/*
 * Asks the server for a share link to one remote test. On the IO dispatcher it POSTs
 * includeAnalysis as JSON with the token as bearer auth. Unlike the folder client, it reads the
 * body for any status and leaves the decision to parseShareUrl. Any exception gives null.
 */
package com.cyvevan.data.sync

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class HttpShareClient(private val baseUrl: String) : ShareClient {

    override suspend fun share(token: String, remoteId: String, includeAnalysis: Boolean): String? =
        withContext(Dispatchers.IO) {
            try {
                val payload = JSONObject().apply { put("includeAnalysis", includeAnalysis) }.toString()
                // remoteId is inserted into the path as given.
                val connection = URL("$baseUrl/api/tests/$remoteId/share").openConnection() as HttpURLConnection
                connection.connectTimeout = 15000
                connection.readTimeout = 20000
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Authorization", "Bearer $token")
                connection.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
                // Reading the status here sends the request and blocks up to the timeouts.
                val code = connection.responseCode
                // Error bodies are parsed too; the parser decides whether they carry a URL.
                val text = if (code in 200..299) {
                    connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                } else {
                    // errorStream can be null when there is no error body, so text and the parser
                    // input may be null.
                    connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                }
                parseShareUrl(text)
            } catch (_: Exception) {
                null
            }
        }
}
