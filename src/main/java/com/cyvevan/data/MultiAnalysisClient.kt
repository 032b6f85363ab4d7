package com.cyvevan.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Operations on multi analyses. shareMulti has a default that returns null, so implementations
 * without sharing need not override it.
 */
interface MultiAnalysisClient {
    /** start a multi analysis. returns a [MultiStartResult]. */
    suspend fun start(testIds: List<String>, consent: Boolean): MultiStartResult

    /** poll the status of a multi analysis started under [jobId]. */
    suspend fun poll(jobId: String): PollResult

    /** retry the multi analysis started under [jobId]. returns a [MultiStartResult]. */
    suspend fun retry(jobId: String): MultiStartResult

    /** list the user's multi analyses. null => could not fetch. */
    suspend fun list(): List<MultiListItem>?

    /** fetch a multi analysis detail. null => could not fetch. */
    suspend fun get(id: String): MultiItem?

    /** create a share link for a multi analysis. returns url. null => n/a. */
    suspend fun shareMulti(id: String): String? = null
}

fun buildMultiStartBody(testIds: List<String>, consent: Boolean, locale: String): String =
    JSONObject().apply {
        put("testIds", JSONArray(testIds))
        put("consent", consent)
        put("locale", locale)
    }.toString()

/**
 * Any 200 without a non-blank jobId, including an unparseable body, becomes Failure("empty").
 */
fun mapMultiStartResponse(code: Int, body: String?): MultiStartResult = when (code) {
    200 -> try {
        val jobId = JSONObject(body.orEmpty()).optString("jobId", "")
        if (jobId.isNotBlank()) MultiStartResult.Started(jobId) else MultiStartResult.Failure("empty")
    } catch (e: Exception) { MultiStartResult.Failure("empty") }
    409 -> MultiStartResult.Failure("already_running")
    402 -> MultiStartResult.Failure("no_balance")
    403 -> MultiStartResult.Failure("no_consent")
    401 -> MultiStartResult.Failure("unauthenticated")
    404 -> MultiStartResult.Failure("not_found")
    else -> MultiStartResult.Failure("server error $code")
}

fun parseMultiList(body: String?): List<MultiListItem>? = try {
    val json = JSONObject(body.orEmpty())
    // A body without an items array yields null (could not fetch), not an empty list.
    val items = json.optJSONArray("items") ?: return null
    val out = ArrayList<MultiListItem>()
    for (i in 0 until items.length()) {
        val o = items.getJSONObject(i)
        // getString throws on a row without id, and the catch then discards the whole list as
        // null.
        val id = o.getString("id")
        // testCount and createdAt fall back to 0 when absent.
        val testCount = o.optInt("testCount")
        val programsArr = o.optJSONArray("programs")
        val programs: List<String> = if (programsArr == null) emptyList() else {
            val list = ArrayList<String>()
            for (j in 0 until programsArr.length()) list.add(programsArr.getString(j))
            list
        }
        val createdAt = o.optLong("createdAt")
        out.add(MultiListItem(id, testCount, programs, createdAt))
    }
    out
} catch (e: Exception) {
    null
}

fun parseMultiItem(body: String?): MultiItem? = try {
    val item = JSONObject(body.orEmpty()).getJSONObject("item")
    val id = item.getString("id")
    // isNull is true for a missing key as well as JSON null. Any other non-object value throws, so
    // the whole item becomes null.
    val structured: String? = if (item.isNull("structured")) null
        else item.getJSONObject("structured").toString()
    val programsArr = item.optJSONArray("programs")
    val programs: List<String> = if (programsArr == null) emptyList() else {
        val list = ArrayList<String>()
        for (j in 0 until programsArr.length()) list.add(programsArr.getString(j))
        list
    }
    val testIdsArr = item.optJSONArray("testIds")
    // Only the count of testIds is kept. A missing array counts as 0.
    val testIdsLen = testIdsArr?.length() ?: 0
    val createdAt = item.optLong("createdAt")
    // read the optional per-test text array off the item. Each row is read as
    // [id, stimulus, finalWord]. Defaults to emptyList() when absent.
    val testsArr = item.optJSONArray("tests")
    val tests: List<TestBriefUi> = if (testsArr == null) emptyList() else {
        val list = ArrayList<TestBriefUi>()
        for (k in 0 until testsArr.length()) {
            // A test without id makes the whole item null. A JSON null finalWord becomes "" rather
            // than the text "null".
            list.add(testBriefFrom(testsArr.getJSONObject(k)))
        }
        list
    }
    MultiItem(id, structured, programs, testIdsLen, createdAt, tests)
} catch (e: Exception) {
    null
}

// parse one per-test text object: id plus stimulus and finalWord, both defaulting to "".
private fun testBriefFrom(o: JSONObject): TestBriefUi = TestBriefUi(
    o.getString("id"),
    o.optString("stimulus", ""),
    if (o.isNull("finalWord")) "" else o.optString("finalWord", ""),
)

// Parse just a JSON array string of per-test text.
// Returns [] on malformed input rather than throwing.
fun parseTestsBrief(json: String): List<TestBriefUi> = try {
    // Input that is not a JSON array, or holds a row without id, yields an empty list.
    val arr = JSONArray(json)
    val out = ArrayList<TestBriefUi>()
    for (i in 0 until arr.length()) out.add(testBriefFrom(arr.getJSONObject(i)))
    out
} catch (e: Exception) {
    emptyList()
}

// { url } on 200 → url; otherwise null.
fun parseShareResponse(code: Int, body: String?): String? {
    // Non-200 returns null without reading the body. A blank or unparseable url also gives null.
    if (code != 200) return null
    val url = try {
        JSONObject(body.orEmpty()).optString("url", "")
    } catch (e: Exception) { "" }
    return url.ifBlank { null }
}
