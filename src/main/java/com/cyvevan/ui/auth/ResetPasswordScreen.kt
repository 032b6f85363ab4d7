/*
 * Renders the password-reset form and passes its work to ResetViewModel: each keystroke goes to
 * onPassword or onPassword2, the button calls submit with the token, and the screen redraws from
 * the view model's state. The repository call and the done callback are handed over once, when the
 * view model is created.
 */
package com.cyvevan.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.cyvevan.R
import com.cyvevan.di.LocalAppContainer

/** Form for choosing a new password with a reset token. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ResetPasswordScreen(token: String, onDone: () -> Unit) {
    val container = LocalAppContainer.current
    val vm: ResetViewModel = viewModel(
        factory = viewModelFactory {
            // viewModel() keeps one ResetViewModel per owner, so this initializer runs only on
            // first use; the onDone passed at that moment is the one the view model keeps.
            initializer { ResetViewModel(container.authRepository::confirmPasswordReset, onDone) }
        }
    )
    // Each new state value triggers recomposition, and the by delegate reads the current value.
    val state by vm.state.collectAsState()

    Scaffold(
        topBar = { TopAppBar(title = { Text(stringResource(R.string.reset_title)) }) },
    ) { pad ->
        Column(
            modifier = Modifier.padding(pad).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Both fields are disabled while a request is loading, so the input cannot change
            // during it.
            OutlinedTextField(
                value = state.password, onValueChange = vm::onPassword,
                modifier = Modifier.fillMaxWidth(), enabled = !state.loading,
                label = { Text(stringResource(R.string.reset_password)) },
                visualTransformation = PasswordVisualTransformation(), singleLine = true,
            )
            OutlinedTextField(
                value = state.password2, onValueChange = vm::onPassword2,
                modifier = Modifier.fillMaxWidth(), enabled = !state.loading,
                label = { Text(stringResource(R.string.reset_password2)) },
                visualTransformation = PasswordVisualTransformation(), singleLine = true,
            )
            // A null errorCode shows nothing; otherwise the text appears in the theme's error
            // colour.
            state.errorCode?.let { code ->
                Text(authErrorText(code), color = MaterialTheme.colorScheme.error)
            }
            // The token goes in at submit time rather than being held by the view model; disabling
            // the button while loading ignores repeated taps.
            Button(
                onClick = { vm.submit(token) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.loading,
            ) {
                // While loading, a 20 dp spinner replaces the label.
                if (state.loading) CircularProgressIndicator(Modifier.size(20.dp))
                else Text(stringResource(R.string.reset_submit))
            }
        }
    }
}
