/*
 * Keeps the session token and user profile in SharedPreferences and mirrors them as an observable
 * AuthState. The file is encrypted when the master key and encrypted file can be set up. The state
 * flow is seeded from storage at construction, so an existing session shows as logged in at once.
 * save writes every field and then rebuilds the state from storage, while clear wipes the file and
 * emits LoggedOut. token() and userId() read storage directly rather than the state.
 */
package com.cyvevan.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SecureAuthStore(context: Context) {
    private val prefs = buildPrefs(context.applicationContext)
    /**
     * Must stay below prefs, because readState reads prefs and Kotlin initializes properties in
     * declaration order.
     */
    private val _state = MutableStateFlow(readState())
    val state: StateFlow<AuthState> = _state.asStateFlow()

    fun token(): String? = prefs.getString(KEY_TOKEN, null)

    fun userId(): String? = prefs.getString(KEY_USER_ID, null)

    fun save(token: String, user: AuthUser) {
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_EMAIL, user.email)
            .putString(KEY_USER_ID, user.id)
            .putBoolean(KEY_ADMIN, user.isAdmin)
            .putBoolean(KEY_PRIV, user.isPrivileged)
            .apply()
        _state.value = readState()
    }

    fun clear() {
        prefs.edit().clear().apply()
        _state.value = AuthState.LoggedOut
    }

    private fun readState(): AuthState {
        // A missing or blank token gives LoggedOut even if email or flags are still stored.
        val token = prefs.getString(KEY_TOKEN, null) ?: return AuthState.LoggedOut
        if (token.isBlank()) return AuthState.LoggedOut
        return AuthState.LoggedIn(
            email = prefs.getString(KEY_EMAIL, "") ?: "",
            isAdmin = prefs.getBoolean(KEY_ADMIN, false),
            isPrivileged = prefs.getBoolean(KEY_PRIV, false),
        )
    }

    private companion object {
        const val FILE = "n16ass_auth"
        const val KEY_TOKEN = "token"
        const val KEY_EMAIL = "email"
        const val KEY_USER_ID = "user_id"
        const val KEY_ADMIN = "is_admin"
        const val KEY_PRIV = "is_privileged"

        /**
         * If building the key or opening the encrypted file throws, this falls back to a separate
         * unencrypted file with a _plain suffix, so values saved in one file are not seen through
         * the other.
         */
        fun buildPrefs(ctx: Context): SharedPreferences =
            try {
                val masterKey = MasterKey.Builder(ctx)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                EncryptedSharedPreferences.create(
                    ctx,
                    FILE,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
            } catch (e: Exception) {
                // フォールバック: 平文
                ctx.getSharedPreferences("${FILE}_plain", Context.MODE_PRIVATE)
            }
    }
}
