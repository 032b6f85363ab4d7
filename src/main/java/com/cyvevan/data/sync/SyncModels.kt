/*
 * Turns sync tests and folders into JSON for upload, and parses server pull and push responses
 * back into sync models. Outgoing writers keep each nullable field as a JSON null, but leave
 * clientRef out when it is absent. Incoming parsing goes through private extension helpers, one
 * per entity. Each response parser returns null when the body is missing, malformed or not marked
 * ok.
 */
package com.cyvevan.data.sync

import org.json.JSONArray
import org.json.JSONObject

// ── 모델 → JSON ──────────────────────────────────────────────────────────────

fun syncTestToJson(t: SyncTest): JSONObject = JSONObject().apply {
    // JSONObject.NULL keeps the key present with a JSON null value. clientRef on the next line is
    // instead omitted entirely when it is null.
    put("id", t.id ?: JSONObject.NULL)
    if (t.clientRef != null) put("clientRef", t.clientRef)
    put("stimulus", t.stimulus)
    put("status", t.status)
    put("finalWord", t.finalWord ?: JSONObject.NULL)
    put("note", t.note)
    put("aiAnalysis", t.aiAnalysis ?: JSONObject.NULL)
    put("aiAnalysisAt", t.aiAnalysisAt ?: JSONObject.NULL)
    put("createdAt", t.createdAt)
    put("updatedAt", t.updatedAt)
    put("deletedAt", t.deletedAt ?: JSONObject.NULL)
    put("folderId", t.folderId ?: JSONObject.NULL)
    put("sourceShareToken", t.sourceShareToken ?: JSONObject.NULL)
    put("sourceLabel", t.sourceLabel ?: JSONObject.NULL)
    // Each association becomes an object with level, position and word, kept in list order. An
    // empty list yields an empty array.
    put("associations", JSONArray().apply {
        t.associations.forEach { a ->
            put(JSONObject().apply {
                put("level", a.level)
                put("position", a.position)
                put("word", a.word)
            })
        }
    })
}

fun syncFolderToJson(f: SyncFolder): JSONObject = JSONObject().apply {
    put("id", f.id ?: JSONObject.NULL)
    if (f.clientRef != null) put("clientRef", f.clientRef)
    put("name", f.name)
    put("createdAt", f.createdAt)
    put("updatedAt", f.updatedAt)
    put("deletedAt", f.deletedAt ?: JSONObject.NULL)
}

// ── JSON → 모델 ──────────────────────────────────────────────────────────────

private fun JSONObject.optLongOrNull(k: String): Long? =
    if (isNull(k)) null else getLong(k)

/**
 * isNull is true both for a missing key and for an explicit JSON null, so either case yields a
 * Kotlin null.
 */
private fun JSONObject.optStrOrNull(k: String): String? =
    if (isNull(k)) null else getString(k)

/**
 * name is required: getString throws when it is absent, and that aborts the whole enclosing pull
 * parse. Missing timestamps default to 0.
 */
private fun JSONObject.parseFolder(): SyncFolder = SyncFolder(
    id = optStrOrNull("id"),
    clientRef = if (has("clientRef")) optStrOrNull("clientRef") else null,
    name = getString("name"),
    createdAt = optLong("createdAt", 0),
    updatedAt = optLong("updatedAt", 0),
    deletedAt = optLongOrNull("deletedAt")
)

/**
 * A missing associations array gives an empty list. A single malformed association entry throws,
 * which fails the entire parse. status defaults to "done" and note to an empty string.
 */
private fun JSONObject.parseTest(): SyncTest {
    val assocs = mutableListOf<SyncAssoc>()
    val aa = optJSONArray("associations") ?: JSONArray()
    for (i in 0 until aa.length()) {
        val o = aa.getJSONObject(i)
        assocs.add(SyncAssoc(o.getInt("level"), o.getInt("position"), o.getString("word")))
    }
    return SyncTest(
        id = optStrOrNull("id"),
        clientRef = if (has("clientRef")) optStrOrNull("clientRef") else null,
        stimulus = getString("stimulus"),
        status = optString("status", "done"),
        finalWord = optStrOrNull("finalWord"),
        note = optString("note", ""),
        aiAnalysis = optStrOrNull("aiAnalysis"),
        aiAnalysisAt = optLongOrNull("aiAnalysisAt"),
        createdAt = optLong("createdAt", 0),
        updatedAt = optLong("updatedAt", 0),
        deletedAt = optLongOrNull("deletedAt"),
        folderId = if (has("folderId")) optStrOrNull("folderId") else null,
        sourceShareToken = if (has("sourceShareToken")) optStrOrNull("sourceShareToken") else null,
        sourceLabel = if (has("sourceLabel")) optStrOrNull("sourceLabel") else null,
        associations = assocs,
        ownerLabel = if (has("ownerLabel")) optStrOrNull("ownerLabel") else null,
        foreign = optBoolean("foreign", false)
    )
}

/**
 * id and name are required, so a missing one throws. permission defaults to "view" and ownerLabel
 * to an empty string.
 */
private fun JSONObject.parseSharedFolder(): SyncSharedFolder = SyncSharedFolder(
    id = getString("id"),
    name = getString("name"),
    ownerLabel = optString("ownerLabel", ""),
    permission = optString("permission", "view"),
    joinedAt = optLong("joinedAt", 0),
    updatedAt = optLong("updatedAt", 0),
    deletedAt = optLongOrNull("deletedAt")
)

// ── 응답 파싱 ────────────────────────────────────────────────────────────────

fun parsePull(body: String?): PullResult? {
    // Any exception raised inside, including one from a required field in a helper, turns the
    // whole result into null. No partial lists are ever returned.
    return try {
        // A null body becomes an empty string, which JSONObject rejects with an exception. The
        // catch then maps it to null.
        val j = JSONObject(body ?: "")
        // This return exits the function itself, so a response without ok set to true yields null
        // just like a parse failure.
        if (!j.optBoolean("ok", false)) return null
        val folders = mutableListOf<SyncFolder>()
        val fa = j.optJSONArray("folders") ?: JSONArray()
        for (i in 0 until fa.length()) folders.add(fa.getJSONObject(i).parseFolder())
        val tests = mutableListOf<SyncTest>()
        val ta = j.optJSONArray("tests") ?: JSONArray()
        for (i in 0 until ta.length()) tests.add(ta.getJSONObject(i).parseTest())
        val shared = mutableListOf<SyncSharedFolder>()
        val sa = j.optJSONArray("sharedFolders") ?: JSONArray()
        for (i in 0 until sa.length()) shared.add(sa.getJSONObject(i).parseSharedFolder())
        val foreign = mutableListOf<SyncTest>()
        val fta = j.optJSONArray("foreignTests") ?: JSONArray()
        for (i in 0 until fta.length()) foreign.add(fta.getJSONObject(i).parseTest())
        // A missing serverTime becomes 0.
        PullResult(j.optLong("serverTime", 0), folders, tests, shared, foreign)
    } catch (e: Exception) { null }
}

fun parsePush(body: String?): PushResult? {
    return try {
        val j = JSONObject(body ?: "")
        if (!j.optBoolean("ok", false)) return null
        // A missing idMap, or a missing tests or folders section inside it, yields an empty map
        // rather than a failure.
        val idMap = j.optJSONObject("idMap") ?: JSONObject()
        val tm = idMap.optJSONObject("tests") ?: JSONObject()
        val fm = idMap.optJSONObject("folders") ?: JSONObject()
        val testMap = mutableMapOf<String, String>()
        // Each key is copied with its string value. For example, {"tests":{"a":"b"}} produces
        // testMap a → b.
        val testKeys = tm.keys(); while (testKeys.hasNext()) { val k = testKeys.next(); testMap[k] = tm.getString(k) }
        val folderMap = mutableMapOf<String, String>()
        val folderKeys = fm.keys(); while (folderKeys.hasNext()) { val k = folderKeys.next(); folderMap[k] = fm.getString(k) }
        PushResult(j.optLong("serverTime", 0), testMap, folderMap)
    } catch (e: Exception) { null }
}
