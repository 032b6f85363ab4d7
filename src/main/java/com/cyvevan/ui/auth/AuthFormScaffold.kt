package com.cyvevan.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.cyvevan.R

/** The email and password form shared by the login and register screens. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AuthFormScaffold(
    headline: String,
    submitLabel: String,
    switchLabel: String,
    vm: AuthFormViewModel,
    onSwitch: () -> Unit,
    onBack: () -> Unit,
) {
    val state by vm.state.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(headline) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                },
            )
        },
    ) { pad ->
        Column(
            modifier = Modifier.padding(pad).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(
                value = state.email, onValueChange = vm::onEmail,
                modifier = Modifier.fillMaxWidth(), enabled = !state.loading,
                label = { Text(stringResource(R.string.auth_email)) },
                singleLine = true,
            )
            OutlinedTextField(
                value = state.password, onValueChange = vm::onPassword,
                modifier = Modifier.fillMaxWidth(), enabled = !state.loading,
                label = { Text(stringResource(R.string.auth_password)) },
                visualTransformation = PasswordVisualTransformation(), singleLine = true,
            )
            state.errorCode?.let { code ->
                Text(authErrorText(code), color = MaterialTheme.colorScheme.error)
            }
            Button(
                onClick = vm::submit,
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.loading,
            ) {
                if (state.loading) CircularProgressIndicator(Modifier.size(20.dp))
                else Text(submitLabel)
            }
            TextButton(onClick = onSwitch, modifier = Modifier.fillMaxWidth()) {
                Text(switchLabel)
            }
        }
    }
}

/** The text for an auth error code; unknown codes get the generic text. */
@Composable
fun authErrorText(code: String): String = stringResource(
    when (code) {
        "invalid_credentials" -> R.string.auth_error_invalid_credentials
        "email_taken" -> R.string.auth_error_email_taken
        "invalid_email" -> R.string.auth_error_invalid_email
        "weak_password" -> R.string.auth_error_weak_password
        "rate_limited" -> R.string.auth_error_rate_limited
        "network" -> R.string.auth_error_network
        else -> R.string.auth_error_generic
    },
)
