/*
 * Declares the auth backend calls and turns an HTTP status plus JSON body into typed results.
 * parseAuthResponse yields a token and user or an error code; parseMeResponse yields a user and
 * balance, or null on any failure. Both read the user object through parseUser.
 */
package com.cyvevan.data

import com.cyvevan.domain.AuthOutcome
import org.json.JSONObject

/**
 * Auth 엔드포인트 인터페이스.
 */
interface AuthApi {
    suspend fun register(email: String, password: String): AuthApiResult
    suspend fun login(email: String, password: String): AuthApiResult
    suspend fun logout(token: String)
    suspend fun me(token: String): MeOutcome
    suspend fun updateNickname(token: String, nickname: String): Boolean
    suspend fun confirmPasswordReset(token: String, password: String): AuthOutcome
}

fun parseAuthResponse(status: Int, body: String?): AuthApiResult {
    return try {
        val json = JSONObject(body ?: "")
        // A 2xx status alone is not enough: the body must also say ok=true, or else the server's
        // reason (default "error") is returned with the status.
        if (status !in 200..299 || json.optBoolean("ok", false).not()) {
            return AuthApiResult.Err(json.optString("reason", "error"), status)
        }
        val token = json.getString("token")
        val userJson = json.getJSONObject("user")
        val user = parseUser(userJson)
        AuthApiResult.Ok(token, user)
    } catch (_: Exception) {
        // Any parse failure, including a null or empty body or a missing token or user, is
        // reported as "network" with the original status.
        AuthApiResult.Err("network", status)
    }
}

fun parseMeResponse(status: Int, body: String?): MeResult? {
    return try {
        val json = JSONObject(body ?: "")
        if (status !in 200..299 || json.optBoolean("ok", false).not()) return null
        val user = parseUser(json.getJSONObject("user"))
        val balance = json.optInt("balance", 0)
        MeResult(user, balance)
    } catch (_: Exception) {
        null
    }
}

private fun parseUser(o: JSONObject) = AuthUser(
    id = o.getString("id"),
    email = o.getString("email"),
    isAdmin = o.optBoolean("isAdmin", false),
    isPrivileged = o.optBoolean("isPrivileged", false),
    nickname = if (o.has("nickname") && !o.isNull("nickname")) o.getString("nickname") else null,
)
