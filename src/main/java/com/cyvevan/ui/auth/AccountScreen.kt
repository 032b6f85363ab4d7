/*
 * Shows the account screen: it builds an AccountViewModel from the app container's auth repository
 * and stores, then collects its auth state, balance, nickname and analysis locale as Compose
 * state. When logged out, it offers login and register buttons that call the navigation callbacks.
 * When logged in, it shows the email, the balance, an inline nickname editor and a logout button,
 * and it refreshes the view model on each change of auth state to LoggedIn. The analysis-language
 * picker is shown in every auth state and writes straight back to the view model.
 */
package com.cyvevan.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.cyvevan.R
import com.cyvevan.data.AuthState
import com.cyvevan.di.LocalAppContainer

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountScreen(
    onLogin: () -> Unit,
    onRegister: () -> Unit,
    onBack: () -> Unit,
) {
    val c = LocalAppContainer.current
    // The factory's initializer runs only when no AccountViewModel exists yet for the current
    // ViewModelStoreOwner; later recompositions get the same instance, so the container captured
    // on first creation is kept.
    val vm: AccountViewModel = viewModel(
        factory = viewModelFactory {
            initializer { AccountViewModel(c.authRepository, c.authStore, c.syncStore, c.settingsStore) }
        },
    )
    // Each collectAsState recomposes the screen when its flow emits; the four values below drive
    // every branch of the layout.
    val authState by vm.authState.collectAsState()
    val balance by vm.balance.collectAsState()
    val nicknameFromVm by vm.nickname.collectAsState()
    val analysisLocale by vm.analysisLocale.collectAsState()

    // Keyed on authState, so the effect restarts on every new auth value; refresh is requested
    // only for LoggedIn, and a switch to LoggedOut does nothing here.
    LaunchedEffect(authState) { if (authState is AuthState.LoggedIn) vm.refresh() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.account_title)) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, null) } },
            )
        },
    ) { pad ->
        Column(
            Modifier.padding(pad).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Раздел входа / аккаунта.
            when (val s = authState) {
                is AuthState.LoggedOut -> {
                    Text(stringResource(R.string.account_logged_out))
                    Button(onClick = onLogin, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.account_login))
                    }
                    OutlinedButton(onClick = onRegister, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.account_register))
                    }
                }

                is AuthState.LoggedIn -> {
                    Text(s.email, style = MaterialTheme.typography.titleMedium)
                    // Пользователи с правом без лимита (admin или is_privileged)
                    // видят «без ограничений» вместо числового остатка.
                    val showUnlimited = s.isAdmin || s.isPrivileged
                    // A null balance is shown as 0, so a non-privileged user with no loaded
                    // balance sees the formatted string for 0 rather than a blank.
                    val bal = if (showUnlimited) stringResource(R.string.account_balance_unlimited)
                              else stringResource(R.string.account_balance, balance ?: 0)
                    Text(bal)
                    // Редактируемый никнейм.
                    nicknameFromVm?.let { nick ->
                        var draft by rememberSaveable(nick) { mutableStateOf(nick) }
                        // These three flags are not keyed on nick, so they survive new nickname
                        // values and configuration changes while this block stays composed.
                        var editing by rememberSaveable { mutableStateOf(false) }
                        var promptShown by rememberSaveable { mutableStateOf(false) }
                        var userTouched by rememberSaveable { mutableStateOf(false) }
                        // Opens the editor automatically once, the first time a nickname is
                        // composed; promptShown stops any later nickname from reopening it, and
                        // userTouched also blocks the auto-open once the user has typed or pressed
                        // edit.
                        LaunchedEffect(nick) {
                            if (!promptShown && !userTouched) {
                                promptShown = true
                                editing = true
                            }
                        }
                        if (editing) {
                            OutlinedTextField(
                                value = draft,
                                onValueChange = { draft = it; userTouched = true },
                                label = { Text(stringResource(R.string.account_nickname)) },
                                singleLine = true,
                                modifier = Modifier.fillMaxWidth(),
                            )
                            Text(
                                stringResource(R.string.account_nickname_hint),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            // Saves the trimmed draft and closes the editor at once without
                            // waiting for a result, so "  neo " is sent as "neo"; the read-only
                            // row shows the new text only after vm.nickname emits it.
                            Button(onClick = { vm.saveNickname(draft.trim()); editing = false },
                                modifier = Modifier.fillMaxWidth()) {
                                Text(stringResource(R.string.account_nickname_save))
                            }
                        } else {
                            Column {
                                Text(stringResource(R.string.account_nickname),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                                Row(verticalAlignment = Alignment.CenterVertically,
                                    modifier = Modifier.fillMaxWidth()) {
                                    Text(nick, modifier = Modifier.weight(1f),
                                        style = MaterialTheme.typography.bodyLarge)
                                    // Entering edit mode by hand also sets userTouched, so the
                                    // one-time auto-open cannot take over this state.
                                    IconButton(onClick = { userTouched = true; editing = true }) {
                                        Icon(Icons.Default.Edit, null)
                                    }
                                }
                            }
                        }
                    }
                    // Выйти из текущего аккаунта.
                    OutlinedButton(onClick = { vm.logout(onBack) }, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.account_logout))
                    }
                }
            }

            // Выбор языка анализа — независимо от того, залогинен ли пользователь.
            AnalysisLanguageSection(
                selected = analysisLocale,
                onSelect = vm::setAnalysisLocale,
            )
        }
    }
}

/** Выбор языка анализа. null = авто, иначе явный код языка из списка.
 * Доступен в любом состоянии аккаунта. */
@Composable
private fun AnalysisLanguageSection(
    selected: String?,
    onSelect: (String?) -> Unit,
) {
    // The list pairs a language code with a label; the null code is the automatic choice, the
    // other labels are fixed native names and only the auto label comes from resources.
    Column(Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.analysis_lang_title), style = MaterialTheme.typography.titleMedium)
        // Коды ISO 639-1 языков анализа + их нативные (не локализованные) названия.
        val options = listOf(
            null to stringResource(R.string.analysis_lang_auto),
            "ru" to "Русский",
            "en" to "English",
            "ja" to "日本語",
            "es" to "Español",
            "pt" to "Português",
            "fr" to "Français",
            "de" to "Deutsch",
            "it" to "Italiano",
            "tr" to "Türkçe",
        )
        // A row is selected when selected == code, so a null locale marks the auto row, and a
        // locale outside this list marks no row at all.
        options.forEach { (code, label) ->
            Row(
                Modifier.fillMaxWidth()
                    .selectable(selected = selected == code, onClick = { onSelect(code) }),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both the row's selectable modifier and the radio button call onSelect with the
                // same code, so a tap anywhere on the row selects it; tapping the row that is
                // already selected calls onSelect again with the same value.
                RadioButton(selected = selected == code, onClick = { onSelect(code) })
                Text(label, modifier = Modifier.padding(start = 4.dp))
            }
        }
    }
}
