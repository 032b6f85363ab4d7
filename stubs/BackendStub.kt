// Stand-in for the app's backend, for local runs and tests (not the real service): a small HTTP
// server (the JDK's com.sun.net.httpserver) on 127.0.0.1 and a free port, keeping its data in
// memory, serving the calls of the app's clients (sign-in, analysis, multi analysis, sync, share
// links, folders, update manifest and file). The analyses are plain texts built from the request.
package com.cyvevan.stub

import com.cyvevan.BuildConfig
import com.cyvevan.ui.multi.PROGRAM_NAMES
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * The backend stand-in. Test classes call [start] in a `@BeforeClass` (companion, `@JvmStatic`):
 * Robolectric creates the App, whose AppContainer reads BuildConfig's URLs, before `@Before` and
 * before the test instance. [reset] empties the data between tests; the test-only knobs below are
 * reached by no HTTP route.
 */
object BackendStub {
    private class Account(val id: String, val email: String, val password: String) {
        var nickname: String? = null
        var balance = 0
    }

    /** A synced folder or test, a multi result: its owner, its JSON, its server-clock change time. */
    private class Row(val owner: Account, var json: JSONObject, var changed: Long)

    private class Member(val folderId: String, val account: Account, var permission: String, val joinedAt: Long) {
        var leftAt: Long? = null
    }

    /** [finish] gives the final poll answer, once the job is no longer held. */
    private class Job(val owner: Account, val testIds: List<String>?, val finish: () -> JSONObject) {
        var result: JSONObject? = null
    }

    private var server: HttpServer? = null
    lateinit var baseUrl: String
        private set

    private val accounts = mutableMapOf<String, Account>()
    private val sessions = mutableMapOf<String, Account>()
    private val folders = mutableMapOf<String, Row>()
    private val tests = mutableMapOf<String, Row>()
    private val multis = mutableMapOf<String, Row>()
    private val members = mutableListOf<Member>()
    private val folderLinks = mutableMapOf<String, Pair<String, String>>()
    private val jobs = mutableMapOf<String, Job>()
    private var lastId = 0
    private var clock = 0L
    private var announced = BuildConfig.VERSION_CODE + 1
    private var failNext = false
    private var held = false

    /** The body of the last analysis or multi analysis start request. */
    @get:Synchronized
    var lastAnalysisRequest: JSONObject? = null
        private set

    /**
     * Starts the server once and points the app at it through the system properties that
     * BuildConfig reads; returns the base URL.
     */
    @Synchronized
    fun start(): String {
        if (server == null) {
            val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            s.createContext("/") { handle(it) }
            s.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
            s.start()
            server = s
            baseUrl = "http://127.0.0.1:${s.address.port}"
            System.setProperty("cyvevan.apiBaseUrl", baseUrl)
            System.setProperty("cyvevan.updateManifestUrl", "$baseUrl/files/manifest.json")
        }
        return baseUrl
    }

    /** Forgets all accounts, data and jobs and sets the knobs back. */
    @Synchronized
    fun reset() {
        listOf(accounts, sessions, folders, tests, multis, folderLinks, jobs).forEach { it.clear() }
        members.clear()
        announced = BuildConfig.VERSION_CODE + 1
        failNext = false
        held = false
        lastAnalysisRequest = null
    }

    /** Test-only: the paid balance of a registered account. */
    @Synchronized
    fun setBalance(email: String, balance: Int) {
        account(email).balance = balance
    }

    /** Test-only: the version code the update manifest announces. */
    @Synchronized
    fun announceVersion(code: Int) {
        announced = code
    }

    /** Test-only: the next multi analysis started fails. */
    @Synchronized
    fun failNextMulti() {
        failNext = true
    }

    /** Test-only: while held, every analysis job polls as "running" and the update file stops after its first part. */
    @Synchronized
    fun holdJobs(hold: Boolean) {
        held = hold
    }

    /** The synced tests of an account, as the app pushed them. */
    @Synchronized
    fun testsOf(email: String): List<JSONObject> {
        val owner = account(email)
        return tests.values.filter { it.owner == owner }.map { JSONObject(it.json.toString()) }
    }

    private fun account(email: String) = accounts[email.trim().lowercase()] ?: error("no account $email")

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            if (ex.requestMethod == "GET" && path.endsWith(".apk")) return sendApk(ex)
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val (code, json) = try {
                synchronized(this) { route("${ex.requestMethod} $path", ex.requestURI.query, body, bearer) }
            } catch (e: Exception) {
                400 to fail(e.toString())
            }
            val bytes = json.toString().toByteArray(Charsets.UTF_8)
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.write(bytes)
        } finally {
            ex.close()
        }
    }

    private fun route(call: String, query: String?, body: String, bearer: String?): Pair<Int, JSONObject> {
        val req = if (body.isBlank()) JSONObject() else JSONObject(body)
        when (call) {
            "POST /api/auth/register" -> return register(req)
            "POST /api/auth/login" -> return login(req)
            // No route hands out reset tokens, so none is valid.
            "POST /api/auth/reset" -> return 400 to fail("invalid_token")
            "GET /files/manifest.json" -> return 200 to JSONObject()
                .put("versionCode", announced)
                .put("versionName", "1.$announced")
                .put("apkUrl", "$baseUrl/files/app-$announced.apk")
                .put("notes", "Version $announced")
        }
        val user = bearer?.let { sessions[it] } ?: return 401 to fail("unauthorized")
        val seg = call.substringAfter(' ').split('/')
        return when {
            call == "POST /api/auth/logout" -> 200 to ok().also { sessions.remove(bearer) }
            call == "GET /api/auth/me" -> 200 to ok().put("user", userJson(user)).put("balance", user.balance)
            call == "POST /api/auth/nickname" -> 200 to ok().also { user.nickname = req.getString("nickname") }
            call == "POST /api/analyze/start" -> startAnalysis(user, req)
            call.matches(Regex("GET /api/analysis-jobs/[^/]+")) -> poll(user, seg[3])
            call == "POST /api/multi-analyses/start" -> {
                lastAnalysisRequest = req
                if (!req.optBoolean("consent")) 403 to fail("no_consent") else startMulti(user, strings(req.getJSONArray("testIds")))
            }
            call == "POST /api/multi-analyses/retry" -> jobs[req.getString("jobId")]
                ?.takeIf { it.owner == user && it.testIds != null && it.result?.optString("status") == "failed" }
                ?.let { startMulti(user, it.testIds!!) } ?: (404 to fail("not_found"))
            call == "GET /api/multi-analyses" -> 200 to JSONObject().put("items", JSONArray(
                multis.values.filter { it.owner == user }.sortedByDescending { it.changed }.map { m ->
                    JSONObject().put("id", m.json.getString("id"))
                        .put("testCount", m.json.getJSONArray("testIds").length())
                        .put("programs", m.json.getJSONArray("programs"))
                        .put("createdAt", m.json.getLong("createdAt"))
                },
            ))
            call.matches(Regex("GET /api/multi-analyses/[^/]+")) ->
                multis[seg[3]]?.takeIf { it.owner == user }?.let { 200 to JSONObject().put("item", it.json) }
                    ?: (404 to fail("not_found"))
            call == "POST /api/sync" -> 200 to push(user, req)
            call == "GET /api/sync" ->
                200 to pull(user, query?.substringAfter("since=")?.substringBefore('&')?.toLongOrNull() ?: 0)
            call.matches(Regex("POST /api/tests/[^/]+/share")) -> tests[seg[3]]?.takeIf { it.owner == user }
                ?.let { 200 to ok().put("url", "$baseUrl/t/${newToken()}") } ?: (404 to fail("not_found"))
            call.matches(Regex("POST /api/folders/[^/]+/share")) -> folders[seg[3]]?.takeIf { it.owner == user }?.let {
                val token = newToken()
                folderLinks[token] = seg[3] to req.optString("permission", "view")
                200 to ok().put("url", "$baseUrl/f/$token")
            } ?: (404 to fail("not_found"))
            call == "POST /api/folders/join" -> folderLinks[req.getString("token")]?.let { (folderId, permission) ->
                if (folders[folderId]?.owner != user) {
                    val member = members.firstOrNull { it.folderId == folderId && it.account == user }
                        ?: Member(folderId, user, permission, tick()).also { members.add(it) }
                    member.permission = permission
                    member.leftAt = null
                }
                200 to ok().put("folderId", folderId)
            } ?: (404 to fail("not_found"))
            call == "POST /api/folders/leave" ->
                members.firstOrNull { it.folderId == req.getString("folderId") && it.account == user && it.leftAt == null }
                    ?.let { it.leftAt = tick(); 200 to ok() } ?: (404 to fail("not_found"))
            else -> 404 to fail("not_found")
        }
    }

    private fun register(req: JSONObject): Pair<Int, JSONObject> {
        val email = req.getString("email").trim()
        val password = req.getString("password")
        return when {
            !email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) -> 400 to fail("invalid_email")
            password.length < 6 -> 400 to fail("weak_password")
            email.lowercase() in accounts -> 409 to fail("email_taken")
            else -> signedIn(Account(newId("u"), email, password).also { accounts[email.lowercase()] = it })
        }
    }

    private fun login(req: JSONObject): Pair<Int, JSONObject> =
        accounts[req.getString("email").trim().lowercase()]?.takeIf { it.password == req.getString("password") }
            ?.let { signedIn(it) } ?: (401 to fail("invalid_credentials"))

    private fun signedIn(account: Account): Pair<Int, JSONObject> {
        val token = newToken()
        sessions[token] = account
        return 200 to ok().put("token", token).put("user", userJson(account))
    }

    private fun userJson(a: Account) = JSONObject().put("id", a.id).put("email", a.email)
        .put("isAdmin", false).put("isPrivileged", false).put("nickname", a.nickname ?: JSONObject.NULL)

    private fun startAnalysis(user: Account, req: JSONObject): Pair<Int, JSONObject> {
        lastAnalysisRequest = req
        if (!req.optBoolean("consent")) return 403 to fail("no_consent")
        if (user.balance < 1) return 402 to fail("no_balance")
        user.balance -= 1
        val levels = req.optJSONObject("levels") ?: JSONObject()
        val text = buildString {
            append("**${req.getString("stimulus")}** led to **${req.getString("finalWord")}**.")
            for (size in listOf("16", "8", "4", "2")) {
                val words = levels.optJSONArray(size) ?: continue
                append("\n\n**$size:** ").append(strings(words).joinToString(", "))
            }
            req.optString("note").takeIf { it.isNotBlank() }?.let { append("\n\n$it") }
        }
        return newJob(user, null) { JSONObject().put("status", "done").put("analysis", text) }
    }

    /** Starts a multi analysis of [testIds], which must be the user's own tests. */
    private fun startMulti(user: Account, testIds: List<String>): Pair<Int, JSONObject> {
        val chosen = testIds.map { tests[it]?.takeIf { row -> row.owner == user }?.json ?: return 404 to fail("not_found") }
        val running = jobs.values.any { it.owner == user && it.testIds != null && it.result == null }
        if (running) return 409 to fail("already_running")
        val cost = (testIds.size + 1) / 2
        if (user.balance < cost) return 402 to fail("no_balance")
        val fails = failNext
        failNext = false
        if (!fails) user.balance -= cost
        return newJob(user, testIds) {
            if (fails) {
                JSONObject().put("status", "failed").put("error", "model_failed")
            } else {
                val result = multiResult(newId("m"), chosen)
                multis[result.getString("id")] = Row(user, result, tick())
                JSONObject().put("status", "done").put("resultId", result.getString("id"))
            }
        }
    }

    /** A plain stand-in for the model: beliefs, programs and advice read off the tests' words. */
    private fun multiResult(id: String, chosen: List<JSONObject>): JSONObject {
        val codes = PROGRAM_NAMES.keys.toList()
        val beliefs = chosen.map { t ->
            val words = t.optJSONArray("associations")?.let { objects(it) }.orEmpty()
            val text = "«${t.getString("stimulus")}» comes down to «${t.optString("finalWord")}»"
            JSONObject()
                .put("text", text)
                // The words of the last two pairing levels (4 and 2 words).
                .put("evidence", words.filter { it.getInt("level") in 2..3 }.joinToString(", ") { it.getString("word") })
                .put("program", codes[Math.floorMod(text.hashCode(), codes.size)])
        }
        val byProgram = beliefs.groupBy { it.getString("program") }
        val programs = byProgram.map { (code, list) ->
            JSONObject().put("code", code).put("description", PROGRAM_NAMES.getValue(code).second)
                .put("manifestation", list.joinToString("; ") { it.getString("text") })
        }
        return JSONObject().put("id", id)
            .put("structured", JSONObject()
                .put("summary", "${chosen.size} tests: " +
                    chosen.joinToString(", ") { "${it.getString("stimulus")} → ${it.optString("finalWord")}" })
                .put("beliefs", JSONArray(beliefs))
                .put("programs", JSONArray(programs))
                .put("recommendations", JSONArray(byProgram.keys.map {
                    "Notice ${PROGRAM_NAMES.getValue(it).second.lowercase()} when it shows."
                })))
            .put("programs", JSONArray(byProgram.keys.toList()))
            .put("testIds", JSONArray(chosen.map { it.getString("id") }))
            .put("createdAt", System.currentTimeMillis())
            .put("tests", JSONArray(chosen.map { t ->
                JSONObject().put("id", t.getString("id")).put("stimulus", t.getString("stimulus"))
                    .put("finalWord", t.opt("finalWord"))
            }))
    }

    private fun newJob(user: Account, testIds: List<String>?, finish: () -> JSONObject): Pair<Int, JSONObject> {
        val id = newId("j")
        jobs[id] = Job(user, testIds, finish)
        return 200 to JSONObject().put("jobId", id)
    }

    private fun poll(user: Account, jobId: String): Pair<Int, JSONObject> {
        val job = jobs[jobId]?.takeIf { it.owner == user } ?: return 404 to fail("not_found")
        if (held && job.result == null) return 200 to JSONObject().put("status", "running")
        return 200 to (job.result ?: job.finish().also { job.result = it })
    }

    /** Stores the pushed rows; a row without id gets one (once per clientRef), mapped in idMap. */
    private fun push(user: Account, req: JSONObject): JSONObject {
        val idMap = JSONObject().put("folders", store(folders, req.optJSONArray("folders"), user, "f"))
            .put("tests", store(tests, req.optJSONArray("tests"), user, "t"))
        return ok().put("serverTime", clock).put("idMap", idMap)
    }

    private fun store(rows: MutableMap<String, Row>, items: JSONArray?, user: Account, prefix: String): JSONObject {
        val idMap = JSONObject()
        for (o in items?.let { objects(it) }.orEmpty()) {
            val ref = if (o.isNull("clientRef")) null else o.getString("clientRef")
            val id = if (!o.isNull("id")) {
                o.getString("id")
            } else {
                rows.values.firstOrNull { it.owner == user && ref != null && it.json.optString("clientRef") == ref }
                    ?.json?.getString("id") ?: newId(prefix)
            }
            val row = rows[id]
            if (row != null && row.owner != user) continue
            o.put("id", id)
            if (row == null) rows[id] = Row(user, o, tick()) else { row.json = o; row.changed = tick() }
            if (ref != null) idMap.put(ref, id)
        }
        return idMap
    }

    /** The user's rows changed after [since], the folders shared with the user and others' tests in them. */
    private fun pull(user: Account, since: Long): JSONObject {
        val mine = { rows: Map<String, Row> ->
            JSONArray(rows.values.filter { it.owner == user && it.changed > since }.map { it.json })
        }
        val joined = members.filter { it.account == user }
        val visible = folders.values.filter { f ->
            f.json.isNull("deletedAt") &&
                (f.owner == user || joined.any { it.folderId == f.json.getString("id") && it.leftAt == null })
        }.map { it.json.getString("id") }
        val shared = joined.mapNotNull { m ->
            val f = folders[m.folderId] ?: return@mapNotNull null
            JSONObject().put("id", m.folderId).put("name", f.json.getString("name")).put("ownerLabel", label(f.owner))
                .put("permission", m.permission).put("joinedAt", m.joinedAt)
                .put("updatedAt", f.json.optLong("updatedAt"))
                .put("deletedAt", m.leftAt ?: f.json.opt("deletedAt") ?: JSONObject.NULL)
        }
        val foreign = tests.values.filter { it.owner != user && it.json.optString("folderId") in visible }.map {
            JSONObject(it.json.toString()).put("foreign", true).put("ownerLabel", label(it.owner))
        }
        return ok().put("serverTime", clock).put("folders", mine(folders)).put("tests", mine(tests))
            .put("sharedFolders", JSONArray(shared)).put("foreignTests", JSONArray(foreign))
    }

    /** Streams a generated file with its Content-Length, in chunks, so a download shows progress. */
    private fun sendApk(ex: HttpExchange) {
        val bytes = ByteArray(300 * 1024) { (it * 31 + 7).toByte() }
        ex.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        for (offset in bytes.indices step 16 * 1024) {
            ex.responseBody.write(bytes, offset, minOf(16 * 1024, bytes.size - offset))
            ex.responseBody.flush()
            while (synchronized(this) { held }) Thread.sleep(20)
        }
    }

    private fun label(a: Account) = a.nickname ?: a.email

    /** Server clock: strictly increasing, so `since` separates writes made within one millisecond. */
    private fun tick(): Long = maxOf(clock + 1, System.currentTimeMillis()).also { clock = it }

    private fun newId(prefix: String) = "$prefix${++lastId}"

    private fun newToken() = UUID.randomUUID().toString().replace("-", "")

    private fun ok() = JSONObject().put("ok", true)

    private fun fail(reason: String) = JSONObject().put("ok", false).put("reason", reason)

    private fun objects(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it) }

    private fun strings(a: JSONArray) = (0 until a.length()).map { a.getString(it) }
}
