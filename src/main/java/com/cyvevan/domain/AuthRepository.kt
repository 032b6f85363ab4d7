package com.cyvevan.domain

import com.cyvevan.data.AuthApi
import com.cyvevan.data.AuthApiResult
import com.cyvevan.data.MeOutcome
import com.cyvevan.data.MeResult
import com.cyvevan.data.SecureAuthStore

/**
 * Клиентская связка сети и надёжного хранилища токена: register/login сохраняют токен + пользователя, logout — на сервере и локально чистит, refreshProfile обновляет профиль с бэкенда и разлогинивает только при Unauthorized.
 */
class AuthRepository(
    private val api: AuthApi,
    private val store: SecureAuthStore,
) {
    suspend fun register(email: String, password: String): AuthOutcome = persist(api.register(email, password))

    suspend fun login(email: String, password: String): AuthOutcome = persist(api.login(email, password))

    suspend fun logout() {
        // The server logout needs the stored token, so it runs before the store is cleared. With
        // no token, only the local clear happens.
        store.token()?.let { api.logout(it) }
        store.clear()
    }

    /** Подтягивает свежий профиль ([MeResult]); токен не принят — выходим локально. При сетевой ошибке сохранённое состояние не трогаем. */
    suspend fun refreshProfile(): MeResult? {
        val token = store.token() ?: return null
        return when (val r = api.me(token)) {
            is MeOutcome.Ok -> r.me
            // Only a rejected token signs the user out locally. A network error keeps the stored
            // session.
            MeOutcome.Unauthorized -> {
                store.clear()
                null
            }
            MeOutcome.NetworkError -> null
        }
    }

    /** Меняет ник на бэкенде; без токена — false. */
    suspend fun updateNickname(nickname: String): Boolean {
        val token = store.token() ?: return false
        return api.updateNickname(token, nickname)
    }

    /** Sets a new password with the token of a reset link. */
    suspend fun confirmPasswordReset(token: String, password: String): AuthOutcome =
        api.confirmPasswordReset(token, password)

    private fun persist(r: AuthApiResult): AuthOutcome = when (r) {
        is AuthApiResult.Ok -> {
            // Only a successful response writes the token and user. An error leaves any existing
            // session untouched.
            store.save(token = r.token, user = r.user)
            AuthOutcome.Ok
        }
        is AuthApiResult.Err -> AuthOutcome.Error(r.code)
    }
}
