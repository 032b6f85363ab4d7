/*
 * Serves account screen state: the auth state from the secure store, a persisted analysis locale,
 * and the balance and nickname loaded from the repository. refresh fills balance and nickname from
 * the profile. saveNickname shows the new name at once, sends it, then refreshes. logout also
 * resets sync data and clears the profile values before calling back.
 */
package com.cyvevan.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cyvevan.data.AuthState
import com.cyvevan.data.SecureAuthStore
import com.cyvevan.data.SettingsStore
import com.cyvevan.data.SyncStore
import com.cyvevan.domain.AuthRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AccountViewModel(
    private val repo: AuthRepository,
    store: SecureAuthStore,
    private val syncStore: SyncStore,
    private val settingsStore: SettingsStore,
) : ViewModel() {

    val authState: StateFlow<AuthState> = store.state

    /**
     * Seeded from the settings store once; setAnalysisLocale writes to both, so they stay equal.
     */
    private val _analysisLocale = MutableStateFlow<String?>(settingsStore.analysisLocale)
    val analysisLocale: StateFlow<String?> = _analysisLocale.asStateFlow()

    fun setAnalysisLocale(value: String?) {
        settingsStore.analysisLocale = value
        _analysisLocale.value = value
    }

    private val _balance = MutableStateFlow<Int?>(null)
    val balance: StateFlow<Int?> = _balance.asStateFlow()

    private val _nickname = MutableStateFlow<String?>(null)
    val nickname: StateFlow<String?> = _nickname.asStateFlow()

    /** Обновить профиль: баланс и текущий никнейм. */
    fun refresh() {
        viewModelScope.launch {
            val me = repo.refreshProfile()
            // A null profile clears the balance but leaves the last nickname shown.
            _balance.value = me?.balance
            if (me != null) {
                // A missing nickname becomes an empty string, so null means not loaded or logged
                // out.
                _nickname.value = me.user.nickname.orEmpty()
            }
        }
    }

    /** Сохранить никнейм: сразу показать в UI, отправить на бэк, затем освежить профиль. */
    fun saveNickname(nickname: String): Job = viewModelScope.launch {
        _nickname.value = nickname
        repo.updateNickname(nickname)
        // refresh launches its own coroutine, so this Job finishes without waiting for the reload.
        refresh()
    }

    fun logout(onDone: () -> Unit) {
        viewModelScope.launch {
            repo.logout()
            syncStore.reset()
            _balance.value = null
            _nickname.value = null
            // Runs only after the repository logout and the sync reset return.
            onDone()
        }
    }
}
