/*
 * Shows the registration form: builds a form view model around the repository's register action
 * and passes it, with register labels, to the shared auth scaffold.
 */
package com.cyvevan.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.cyvevan.R
import com.cyvevan.di.LocalAppContainer

@Composable
fun RegisterScreen(onDone: () -> Unit, onSwitchToLogin: () -> Unit, onBack: () -> Unit) {
    val container = LocalAppContainer.current
    // The factory runs only when no view model is cached yet, so later onDone values are not
    // picked up.
    val vm = viewModel<AuthFormViewModel>(factory = viewModelFactory {
        initializer { AuthFormViewModel(container.authRepository::register, onDone) }
    })
    AuthFormScaffold(
        headline = stringResource(R.string.register_title),
        submitLabel = stringResource(R.string.register_submit),
        switchLabel = stringResource(R.string.auth_have_account),
        vm = vm,
        onSwitch = onSwitchToLogin,
        onBack = onBack,
    )
}
