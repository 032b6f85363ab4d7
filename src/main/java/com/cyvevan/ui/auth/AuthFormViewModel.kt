/*
 * Drives an email and password form whose request and success callback come from the caller.
 * Editing either field clears the error. submit checks the input locally, sets loading, then runs
 * the injected call: Ok invokes onSuccess, and Error shows its code.
 */
package com.cyvevan.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cyvevan.domain.AuthOutcome
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AuthFormViewModel(
    private val submit: suspend (email: String, password: String) -> AuthOutcome,
    private val onSuccess: () -> Unit,
) : ViewModel() {

    private val _state = MutableStateFlow(AuthFormState())
    val state: StateFlow<AuthFormState> = _state.asStateFlow()

    fun onEmail(v: String) { _state.value = _state.value.copy(email = v, errorCode = null) }
    fun onPassword(v: String) { _state.value = _state.value.copy(password = v, errorCode = null) }

    fun submit() {
        val current = _state.value
        // Ignores repeat submits while a request is running.
        if (current.loading) return
        val email = current.email.trim()
        // Minimal check on the trimmed text: " a@ " passes as "a@".
        if (email.isBlank() || "@" !in email) {
            _state.value = current.copy(errorCode = "invalid_email")
            return
        }
        // Пустой пароль не отправляем.
        if (current.password.isBlank()) {
            _state.value = current.copy(errorCode = "weak_password")
            return
        }
        // Set before launching, so a second submit() returns at the loading check.
        _state.value = current.copy(loading = true, errorCode = null)
        viewModelScope.launch {
            when (val out = submit.invoke(email, current.password)) {
                is AuthOutcome.Ok -> {
                    // Copies the latest state rather than current, keeping edits typed during the
                    // request.
                    _state.value = _state.value.copy(loading = false)
                    onSuccess()
                }
                is AuthOutcome.Error ->
                    _state.value = _state.value.copy(loading = false, errorCode = out.code)
            }
        }
    }
}
