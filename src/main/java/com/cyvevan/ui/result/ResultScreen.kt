package com.cyvevan.ui.result

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.cyvevan.R
import com.cyvevan.data.entity.AssociationEntity
import com.cyvevan.di.LocalAppContainer
import com.cyvevan.ui.common.StimulusTitle
import com.cyvevan.ui.mindmap.PYRAMID_BASE_HEIGHT
import com.cyvevan.ui.mindmap.PyramidData
import com.cyvevan.ui.mindmap.PyramidView
import com.cyvevan.ui.multi.shareText

/**
 * Result of one test: stimulus, final word, pyramid, note, AI analysis, share and delete.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ResultScreen(testId: Long, onBack: () -> Unit, onOpenAccount: () -> Unit) {
    val c = LocalAppContainer.current
    val vm: ResultViewModel = viewModel(
        key = "result-$testId",
        factory = viewModelFactory {
            initializer {
                ResultViewModel(
                    c.repository, testId, c.analysisRepository, c.settingsStore, c.authStore, c.shareTestUseCase,
                )
            }
        },
    )
    val state by vm.state.collectAsState()
    val analysisUi by vm.analysisUi.collectAsState()
    val autoOpen by vm.autoOpenAnalysis.collectAsState()
    val ctx = LocalContext.current

    // Until the test has loaded only a spinner shows.
    val test = state.test ?: return Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }

    // The note is read once per test, so later emissions do not reset what is being typed.
    var note by remember(test.id) { mutableStateOf(test.note) }
    var editingFinal by remember { mutableStateOf(false) }
    var cell by remember { mutableStateOf<EditableCell?>(null) }
    var showAnalysis by remember { mutableStateOf(false) }

    // A finished analysis opens once; the dialog waits for the saved text to arrive.
    LaunchedEffect(autoOpen) {
        if (autoOpen) {
            showAnalysis = true
            vm.consumeAutoOpen()
        }
    }

    val pyramid = PyramidData(
        level16 = wordsAt(state.byLevel, 16),
        level8 = wordsAt(state.byLevel, 8),
        level4 = wordsAt(state.byLevel, 4),
        level2 = wordsAt(state.byLevel, 2),
        level1 = wordsAt(state.byLevel, 1).first(),
    )

    Scaffold(
        topBar = {
            TopAppBar(
                title = { StimulusTitle(label = stringResource(R.string.result_stimulus_label), stimulus = test.stimulus) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                },
                actions = {
                    IconButton(onClick = {
                        vm.share(
                            onUrl = { shareText(ctx, ctx.getString(R.string.share_button), it) },
                            onNeedLogin = { Toast.makeText(ctx, R.string.share_need_login, Toast.LENGTH_SHORT).show() },
                            onError = { Toast.makeText(ctx, R.string.share_failed, Toast.LENGTH_SHORT).show() },
                            onPreparing = { Toast.makeText(ctx, R.string.share_preparing, Toast.LENGTH_SHORT).show() },
                        )
                    }) {
                        Icon(Icons.Filled.Share, contentDescription = stringResource(R.string.share_button))
                    }
                    IconButton(onClick = { vm.softDelete(onBack) }) {
                        Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.result_delete_test))
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column {
                Text(
                    stringResource(R.string.result_final_label),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    test.finalWord.orEmpty(),
                    style = MaterialTheme.typography.headlineSmall,
                    modifier = Modifier.clickable { editingFinal = true },
                )
            }

            // PyramidView scrolls by itself, so it needs a bounded height inside this scrolling
            // column; the extra room is for its level headers.
            PyramidView(
                data = pyramid,
                modifier = Modifier
                    .height(PYRAMID_BASE_HEIGHT + 72.dp)
                    .background(Color(0xFF0D0D0D)),
                onCellClick = { level, index ->
                    cell = EditableCell(level, index, pyramid.valuesAt(level).getOrElse(index) { "" })
                },
            )

            OutlinedTextField(
                value = note,
                onValueChange = {
                    note = it
                    vm.updateNote(it)
                },
                label = { Text(stringResource(R.string.result_note_label)) },
                placeholder = { Text(stringResource(R.string.result_note_placeholder)) },
                modifier = Modifier.fillMaxWidth(),
            )

            Text(stringResource(R.string.result_ai_label), style = MaterialTheme.typography.titleMedium)
            when (val ui = analysisUi) {
                AnalysisUi.Loading -> CircularProgressIndicator()
                AnalysisUi.NeedLogin -> {
                    Text(stringResource(R.string.result_ai_need_login))
                    OutlinedButton(onClick = onOpenAccount) { Text(stringResource(R.string.account_login)) }
                }
                is AnalysisUi.Error -> Text(
                    stringResource(
                        if (ui.reason == "no_balance") R.string.result_ai_error_no_balance else R.string.result_ai_error,
                    ),
                    color = MaterialTheme.colorScheme.error,
                )
                AnalysisUi.Idle, AnalysisUi.NeedConsent -> Unit
            }
            Button(
                onClick = vm::requestAnalysis,
                enabled = analysisUi != AnalysisUi.Loading,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    stringResource(if (test.aiAnalysis != null) R.string.result_ai_regenerate else R.string.result_ai_request),
                )
            }
            if (test.aiAnalysis != null) {
                OutlinedButton(onClick = { showAnalysis = true }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.result_view_analysis))
                }
            }
        }
    }

    if (editingFinal) {
        EditWordDialog(
            title = stringResource(R.string.result_edit_final_title),
            initial = test.finalWord.orEmpty(),
            dismissLabel = stringResource(R.string.result_edit_cancel),
            onSave = vm::editFinalWord,
            onDismiss = { editingFinal = false },
        )
    }

    cell?.let { current ->
        EditWordDialog(
            title = stringResource(R.string.result_cell_dialog_title),
            initial = current.word,
            dismissLabel = stringResource(R.string.result_cell_dialog_close),
            onSave = { vm.editAssociation(current.level, current.position, it) },
            onDismiss = { cell = null },
        )
    }

    if (analysisUi == AnalysisUi.NeedConsent) {
        AlertDialog(
            onDismissRequest = vm::dismissConsent,
            title = { Text(stringResource(R.string.result_consent_title)) },
            text = { Text(stringResource(R.string.result_consent_body)) },
            confirmButton = {
                TextButton(onClick = vm::grantConsentAndAnalyze) { Text(stringResource(R.string.result_consent_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = vm::dismissConsent) { Text(stringResource(R.string.result_consent_dismiss)) }
            },
        )
    }

    val analysis = test.aiAnalysis
    if (showAnalysis && analysis != null) {
        AlertDialog(
            onDismissRequest = { showAnalysis = false },
            title = { Text(stringResource(R.string.result_analysis_sheet_title)) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    MarkdownText(analysis, style = MaterialTheme.typography.bodyMedium)
                }
            },
            confirmButton = {
                TextButton(onClick = { showAnalysis = false }) { Text(stringResource(R.string.result_cell_dialog_close)) }
            },
        )
    }
}

/**
 * The words of one level by position; a missing position is an empty cell.
 */
private fun wordsAt(byLevel: Map<Int, List<AssociationEntity>>, level: Int): List<String> {
    val cells = byLevel[level].orEmpty()
    return List(level) { i -> cells.firstOrNull { it.position == i }?.text.orEmpty() }
}

/**
 * One text field with save (blank is left to the view model) and a dismiss button.
 */
@Composable
private fun EditWordDialog(
    title: String,
    initial: String,
    dismissLabel: String,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    var text by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(value = text, onValueChange = { text = it }, singleLine = true)
        },
        confirmButton = {
            TextButton(onClick = {
                onSave(text)
                onDismiss()
            }) { Text(stringResource(R.string.result_edit_save)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(dismissLabel) }
        },
    )
}
