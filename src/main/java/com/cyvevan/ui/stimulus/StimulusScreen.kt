package com.cyvevan.ui.stimulus

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.cyvevan.R
import com.cyvevan.di.LocalAppContainer

/**
 * Asks for the stimulus of a new test. Start hands the new draft id to [onPathChosen]; the view
 * model ignores a blank stimulus.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StimulusScreen(onPathChosen: (Long) -> Unit, onCancel: () -> Unit) {
    val container = LocalAppContainer.current
    val vm: StimulusViewModel = viewModel(
        factory = viewModelFactory {
            initializer { StimulusViewModel(container.repository) }
        },
    )
    val text by vm.text.collectAsState()

    Scaffold(
        topBar = { TopAppBar(title = { Text(stringResource(R.string.stimulus_title)) }) },
    ) { pad ->
        Column(
            Modifier.padding(pad).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(
                value = text,
                onValueChange = vm::update,
                label = { Text(stringResource(R.string.stimulus_label)) },
                placeholder = { Text(stringResource(R.string.stimulus_placeholder)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onCancel, modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.stimulus_cancel))
                }
                Button(onClick = { vm.start(onPathChosen) }, modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.stimulus_start))
                }
            }
        }
    }
}
