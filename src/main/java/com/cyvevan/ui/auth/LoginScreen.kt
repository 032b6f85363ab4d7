package com.cyvevan.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.cyvevan.R
import com.cyvevan.di.LocalAppContainer

@Composable
fun LoginScreen(onLoggedIn: () -> Unit, onOpenRegister: () -> Unit, onBack: () -> Unit) {
    val container = LocalAppContainer.current
    // The factory runs only when no AuthFormViewModel is stored for this owner, so later
    // recompositions keep the first onLoggedIn and repository.
    val vm = viewModel<AuthFormViewModel>(factory = viewModelFactory {
        initializer { AuthFormViewModel(container.authRepository::login, onLoggedIn) }
    })
    AuthFormScaffold(
        headline = stringResource(R.string.login_title),
        submitLabel = stringResource(R.string.login_submit),
        switchLabel = stringResource(R.string.auth_no_account),
        vm = vm,
        onSwitch = onOpenRegister,
        onBack = onBack,
    )
}
