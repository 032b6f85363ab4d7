package com.cyvevan.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cyvevan.domain.AuthOutcome
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * "Forgot password":
 * - Requests a reset email by email address.
 * - On success marks the state as sent; on failure surfaces the outcome's error code.
 * - A blank address or one without "@" is rejected locally with "invalid_email".
 */
class ForgotViewModel(
    private val requestPasswordReset: suspend (String) -> AuthOutcome,
) : ViewModel() {

    private val _state = MutableStateFlow(ForgotState())
    val state: StateFlow<ForgotState> = _state.asStateFlow()

    fun onEmail(v: String) {
        _state.value = _state.value.copy(email = v, errorCode = null)
    }

    fun submit() {
        val s = _state.value
        // Drops repeat taps, so only one request is in flight.
        if (s.loading) return
        // Only the trimmed address is checked and sent; state keeps the typed text.
        val email = s.email.trim()
        if (email.isBlank() || !email.contains("@")) {
            _state.value = s.copy(errorCode = "invalid_email")
            return
        }
        // Set before launching, so a second call already hits the guard above.
        _state.value = s.copy(loading = true, errorCode = null)
        viewModelScope.launch {
            // Reads state fresh after suspending, keeping email edits made meanwhile.
            when (val outcome = requestPasswordReset(email)) {
                is AuthOutcome.Ok -> _state.value = _state.value.copy(loading = false, sent = true)
                is AuthOutcome.Error ->
                    _state.value = _state.value.copy(loading = false, errorCode = outcome.code)
            }
        }
    }
}
