/*
 * Holds a password-reset form in a StateFlow: each field edit clears the error, and submit checks
 * that both entries match before calling the injected confirm function in viewModelScope. The
 * outcome clears loading and either runs onSuccess or stores the returned error code.
 */
package com.cyvevan.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cyvevan.domain.AuthOutcome
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ResetViewModel(
    private val confirmPasswordReset: suspend (token: String, password: String) -> AuthOutcome,
    private val onSuccess: () -> Unit,
) : ViewModel() {

    private val _state = MutableStateFlow(ResetState())
    val state: StateFlow<ResetState> = _state.asStateFlow()

    fun onPassword(v: String) {
        _state.value = _state.value.copy(password = v, errorCode = null)
    }

    fun onPassword2(v: String) {
        _state.value = _state.value.copy(password2 = v, errorCode = null)
    }

    fun submit(token: String) {
        val s = _state.value
        // Ignores repeat submits while a request is in flight.
        if (s.loading) return
        if (s.password != s.password2) {
            _state.value = s.copy(errorCode = "passwords_mismatch")
            return
        }
        _state.value = s.copy(loading = true, errorCode = null)
        viewModelScope.launch {
            // Sends the password captured before launch, so edits made while loading are not sent.
            when (val outcome = confirmPasswordReset(token, s.password)) {
                is AuthOutcome.Ok -> {
                    _state.value = _state.value.copy(loading = false)
                    onSuccess()
                }
                is AuthOutcome.Error ->
                    _state.value = _state.value.copy(loading = false, errorCode = outcome.code)
            }
        }
    }
}
