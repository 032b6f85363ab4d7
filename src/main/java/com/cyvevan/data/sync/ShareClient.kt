package com.cyvevan.data.sync

import org.json.JSONObject

/** Создание публичной ссылки на тест на сервере. */
interface ShareClient {
    /** Возвращает готовую ссылку или null, если создать её не удалось. */
    suspend fun share(token: String, remoteId: String, includeAnalysis: Boolean): String?
}

/** Достаёт готовый url из JSON-ответа {ok, url, ...}. */
internal fun parseShareUrl(body: String?): String? = try {
    // A null body becomes empty text, which JSONObject rejects, so the result is null.
    val o = JSONObject(body ?: "")
    // A missing ok flag counts as failure.
    if (!o.optBoolean("ok", false)) null else o.optString("url", "").takeIf { it.isNotBlank() }
} catch (_: Exception) {
    null
}
