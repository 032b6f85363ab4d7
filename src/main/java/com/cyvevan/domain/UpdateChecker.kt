/*
 * Checks for an app update on the IO dispatcher. It fetches the manifest with a plain GET, parses
 * its JSON into UpdateInfo and compares versionCode with the running one. Network and parsing
 * failures are caught and returned as Error instead of being thrown.
 */
package com.cyvevan.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Загружает JSON-манифест обновления и сравнивает его versionCode
 * с [currentVersionCode].
 */
class UpdateChecker(
    private val manifestUrl: String,
    private val currentVersionCode: Int,
) {
    suspend fun check(): UpdateResult =
        withContext(Dispatchers.IO) {
            try {
                val connection = URL(manifestUrl).openConnection() as HttpURLConnection
                // Both the connect and read timeouts are 5 seconds, so a dead server ends the
                // check quickly.
                connection.connectTimeout = 5_000
                connection.readTimeout = 5_000
                connection.requestMethod = "GET"
                val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                // If versionCode, versionName or apkUrl is missing, getInt or getString throws,
                // which ends in Error. optString makes notes optional, with an empty default.
                val json = JSONObject(body)
                val info =
                    UpdateInfo(
                        versionCode = json.getInt("versionCode"),
                        versionName = json.getString("versionName"),
                        apkUrl = json.getString("apkUrl"),
                        notes = json.optString("notes"),
                    )
                // The comparison is strict: with current 12, a manifest value of 13 gives
                // Available, while 12 or lower gives UpToDate.
                if (info.versionCode > currentVersionCode) {
                    UpdateResult.Available(info)
                } else {
                    UpdateResult.UpToDate
                }
            } catch (e: Exception) {
                // When the exception has no message, its class's simple name is used instead.
                UpdateResult.Error(e.message ?: e.javaClass.simpleName)
            }
        }
}
