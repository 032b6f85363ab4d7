/*
 * Renders one mind-map test session as a Compose screen. It builds a view model for the given
 * mapId and shows a spinner until that model's state holds a test. It then draws a top bar with
 * the stimulus and progress, a pyramid of the five levels, and a bottom input sheet. State flows
 * one way, from vm.state into the composables, while every user action goes back through
 * view-model methods: selectCell, updateDraft, insertPairWord, goPrev and saveAndAdvance. The
 * phase drives what is shown: FillingLevel16 carries a position, Pairing carries a level and
 * pairIndex, and reaching Done calls onFinished.
 */
package com.cyvevan.ui.mindmap

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.cyvevan.R
import com.cyvevan.di.LocalAppContainer
import com.cyvevan.ui.common.StimulusTitle

/**
 * Entry composable. onFinished is reached both from the Done-phase effect below and through
 * saveAndAdvance, and onBack is wired only to the top bar's back button.
 */
@Composable
fun MindMapScreen(mapId: Long, onFinished: () -> Unit, onBack: () -> Unit) {
    // The app container supplies the repository and sync coordinator that the view model is built
    // from.
    val container = LocalAppContainer.current
    // Manual ViewModel factory, keyed per mapId so re-entry reuses the same VM.
    val vmFactory = viewModelFactory {
        // The initializer runs only when the ViewModelStore has no model under the key below, so
        // the container dependencies are captured once, at first creation.
        initializer { MindMapViewModel(container.repository, mapId, container.syncCoordinator) }
    }
    val vm: MindMapViewModel = viewModel(key = "mindmap-$mapId", factory = vmFactory)
    // Each new state emitted by the view model recomposes the whole screen.
    val state by vm.state.collectAsState()

    // Entering Done phase ⇒ hand off via onFinished.
    LaunchedEffect(state.phase) {
        // The effect restarts only when the phase value changes, so onFinished fires on entering
        // Done, not on every recomposition while Done.
        if (state.phase == MindMapPhase.Done) onFinished()
    }

    // While the test is still null the composable returns early with a centred spinner, so no top
    // bar, pyramid or input sheet is composed yet.
    val test = state.test ?: return Box(
        Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) { CircularProgressIndicator() }

    // Active cell mapping.
    val activeLevel = when (val phase = state.phase) {
        is MindMapPhase.FillingLevel16 -> 16
        is MindMapPhase.Pairing -> phase.level
        // The highlighted cell follows the phase. For example, FillingLevel16(position = 5)
        // selects level 16, index 5, and Pairing(level = 4, pairIndex = 1) selects level 4, index
        // 1. Done selects nothing.
        MindMapPhase.Done -> null
    }
    val activePos = when (val phase = state.phase) {
        is MindMapPhase.FillingLevel16 -> phase.position
        is MindMapPhase.Pairing -> phase.pairIndex
        MindMapPhase.Done -> null
    }

    // A fresh snapshot of all five pyramid levels is built on each recomposition and handed to
    // PyramidView as one value.
    val pyramidData = PyramidData(
        level16 = state.level16, level8 = state.level8,
        level4 = state.level4, level2 = state.level2, level1 = state.level1,
    )

    Scaffold(
        topBar = {
            TopBar(
                state = state,
                stimulus = test.stimulus,
                onBack = onBack,
            )
        },
        bottomBar = { InputSheet(state, vm, onFinished) },
    ) { padding ->
        Box(
            modifier = Modifier
                .padding(padding)
                // Pyramid renders against a dark canvas; the surrounding UI
                // uses theme colors.
                .background(Color(0xFF0D0D0D))
                .fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Cell taps go straight to vm.selectCell, so any phase or selection change comes back
            // through state rather than being held here.
            PyramidView(
                data = pyramidData,
                selectedLevel = activeLevel,
                selectedIndex = activePos,
                onCellClick = vm::selectCell,
            )
        }
    }
}

/**
 * Shows the back button, the stimulus title, a one-line stage phrase and a four-segment progress
 * strip computed from the phase.
 */
@Composable
private fun TopBar(
    state: MindMapUiState,
    stimulus: String,
    onBack: () -> Unit,
) {
    // 4-segment progress over the pairing levels 8 → 4 → 2 → 1.
    val segment = when (val phase = state.phase) {
        is MindMapPhase.FillingLevel16 -> 0
        is MindMapPhase.Pairing -> when (phase.level) {
            // Segment is the index of the step in progress. Filling is 0, pairing into level 8 is
            // 1, and so on down to level 1, which is 4.
            8 -> 1
            4 -> 2
            2 -> 3
            1 -> 4
            else -> 0
        }
        // Done also yields 4, so every bar is drawn fully filled. Any other Pairing level falls
        // back to 0.
        MindMapPhase.Done -> 4
    }

    Surface(color = MaterialTheme.colorScheme.surface) {
        Column(
            modifier = Modifier
                .statusBarsPadding()
                .padding(horizontal = 16.dp, vertical = 10.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack, contentPadding = PaddingValues(horizontal = 4.dp)) {
                    Text("←", style = MaterialTheme.typography.bodyMedium)
                }
                Spacer(Modifier.width(4.dp))
                // weight(1f) gives the title all the row width left after the back button and
                // spacer.
                StimulusTitle(
                    label = stringResource(R.string.mindmap_stimulus_label),
                    stimulus = stimulus,
                    modifier = Modifier.weight(1f),
                )
            }
            Spacer(Modifier.height(4.dp))
            // Short, phase-focused headline; the fuller guidance lives in the bottom
            // hint bar.
            Text(
                stagePhrase(state.phase),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(6.dp))
            // 4-segment progress, 3dp tall, no numeric label.
            Row(
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.Top,
            ) {
                repeat(4) { index ->
                    val color = when {
                        // Worked example for Pairing(level = 4), where segment is 2. Bars 0 and 1
                        // are solid primary, bar 2 is half-transparent primary and bar 3 uses the
                        // outline colour.
                        index < segment -> MaterialTheme.colorScheme.primary
                        // Index only runs from 0 to 3, so with segment 4 no bar is drawn
                        // half-transparent.
                        index == segment && segment < 4 -> MaterialTheme.colorScheme.primary.copy(alpha = 0.5f)
                        else -> MaterialTheme.colorScheme.outline
                    }
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(3.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(color),
                    )
                }
            }
        }
    }
}

/**
 * Builds the headline from string resources. Zero-based positions and pair indices are shown
 * one-based. For Pairing the first argument is a stage label: 8 gives "2", 4 gives "3", 2 gives
 * "4" and level 1 uses the final-stage string. It is followed by level*2, level, pairIndex+1 and
 * level. For example, level 4 with pairIndex 0 gives "3", 8, 4, 1, 4.
 */
@Composable
private fun stagePhrase(phase: MindMapPhase): String = when (phase) {
    is MindMapPhase.FillingLevel16 -> stringResource(R.string.mindmap_stage_fill, phase.position + 1)
    is MindMapPhase.Pairing -> stringResource(
        R.string.mindmap_stage_pair,
        if (phase.level == 1) stringResource(R.string.mindmap_stage_final) else (when (phase.level) { 8 -> 2; 4 -> 3; 2 -> 4; else -> 0 }).toString(),
        phase.level * 2, phase.level, phase.pairIndex + 1, phase.level,
    )
    MindMapPhase.Done -> stringResource(R.string.mindmap_test_done)
}

/**
 * The bottom sheet shows a phase hint, the parent-word chips while pairing, the draft field and
 * the Previous and Next buttons.
 */
@Composable
private fun InputSheet(
    state: MindMapUiState,
    vm: MindMapViewModel,
    onFinished: () -> Unit,
) {
    val phase = state.phase
    Surface(color = MaterialTheme.colorScheme.surfaceVariant) {
        // Navigation-bar and IME padding keep the sheet and its text field above the system bar
        // and the on-screen keyboard.
        Column(
            modifier = Modifier
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = 14.dp, vertical = 12.dp),
        ) {
            when (phase) {
                is MindMapPhase.FillingLevel16 -> {
                    Text(
                        stringResource(R.string.mindmap_association_hint, phase.position + 1),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }

                is MindMapPhase.Pairing -> {
                    Text(
                        stringResource(R.string.mindmap_combine_hint),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    Spacer(Modifier.height(6.dp))
                    // parentsFor gives the two words for the current level and pair index,
                    // destructured into the strings that PairRow shows.
                    val (left, right) = state.parentsFor(phase.level, phase.pairIndex)
                    val clipboard = LocalClipboardManager.current
                    val context = LocalContext.current
                    // Copying puts the plain text on the clipboard, then shows a short toast with
                    // the word formatted into the pair_copied string.
                    val onCopy: (String) -> Unit = { text ->
                        clipboard.setText(AnnotatedString(text))
                        Toast.makeText(
                            context,
                            context.getString(R.string.pair_copied, text),
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                    // A long press hands the word to vm.insertPairWord. How it merges with the
                    // draft is decided there.
                    PairRow(left, right, onCopy = onCopy, onInsert = vm::insertPairWord)
                }

                MindMapPhase.Done -> Unit
            }
            Spacer(Modifier.height(8.dp))

            // The field is controlled: it shows state.draftInput and sends every edit to
            // vm.updateDraft, so text only appears once the view model stores it back. The
            // keyboard's Done action calls saveAndAdvance, just like the Next button, but it is
            // not gated by the button's enabled check.
            OutlinedTextField(
                value = state.draftInput,
                onValueChange = vm::updateDraft,
                modifier = Modifier.fillMaxWidth(),
                placeholder = {
                    when (phase) {
                        is MindMapPhase.FillingLevel16 ->
                            Text(stringResource(R.string.mindmap_first_level_hint, phase.position + 1))
                        is MindMapPhase.Pairing -> {
                            // This mapping differs from stagePhrase: level 1 shows "5" rather than
                            // the final-stage string. For example, level 2 shows "4", and unknown
                            // levels show "0".
                            val levelDisplay = (
                                when (phase.level) {
                                    8 -> 2
                                    4 -> 3
                                    2 -> 4
                                    1 -> 5
                                    else -> 0
                                }
                            ).toString()
                            Text(
                                stringResource(R.string.mindmap_pairing_hint, levelDisplay, phase.level, phase.pairIndex + 1),
                            )
                        }
                        // Done has no input to prompt for, so the placeholder is empty.
                        MindMapPhase.Done -> Text("")
                    }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { vm.saveAndAdvance(onFinished) }),
                singleLine = true,
            )
            Spacer(Modifier.height(10.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The click lambda is remembered per view model, so the button gets the same
                // instance across recompositions.
                OutlinedButton(
                    onClick = remember(vm) { { vm.goPrev() } },
                    modifier = Modifier.weight(1f),
                ) { Text(stringResource(R.string.previous)) }
                // Keyed on vm and onFinished, so a new onFinished from the caller replaces the
                // cached lambda. The button is enabled only when the draft has a non-whitespace
                // character.
                Button(
                    onClick = remember(vm, onFinished) { { vm.saveAndAdvance(onFinished) } },
                    modifier = Modifier.weight(1f),
                    enabled = state.draftInput.isNotBlank(),
                ) { Text(stringResource(R.string.next_or_finish)) }
            }
        }
    }
}

/**
 * Lays the two parent words out as equal-width chips separated by a bold "+", passing both
 * callbacks through unchanged.
 */
@Composable
private fun PairRow(
    left: String,
    right: String,
    onCopy: (String) -> Unit,
    onInsert: (String) -> Unit,
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        PairWordChip(word = left, onCopy = onCopy, onInsert = onInsert, modifier = Modifier.weight(1f))
        Text(
            " + ",
            modifier = Modifier.padding(horizontal = 4.dp),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
        )
        PairWordChip(word = right, onCopy = onCopy, onInsert = onInsert, modifier = Modifier.weight(1f))
    }
}

/**
 * The two parent words you're combining this round. Kept on a dark surface
 * that's distinct from the pyramid's dark background (so they read as a
 * reference panel, not as a mind-map cell).
 *
 * Tap → copy to clipboard, long-press → insert into the input. Blank words
 * render as an inert placeholder.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun PairWordChip(
    word: String,
    onCopy: (String) -> Unit,
    onInsert: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // With enabled false the chip ignores both gestures, and the isNotBlank checks inside the
    // lambdas repeat that guard. The border follows the same rule, so a blank chip is a plain
    // fill. fillMaxWidth with centred text keeps the word centred across the chip's weighted
    // width.
    Surface(
        modifier = modifier
            .combinedClickable(
                enabled = word.isNotBlank(),
                onClick = { if (word.isNotBlank()) onCopy(word) },
                onLongClick = { if (word.isNotBlank()) onInsert(word) },
            ),
        shape = RoundedCornerShape(8.dp),
        color = Color(0xFF2A2A2A),
        border = if (word.isNotBlank())
            BorderStroke(
                1.dp,
                MaterialTheme.colorScheme.outlineVariant,
            )
        else null,
    ) {
        Text(
            word,
            modifier = Modifier
                .padding(8.dp)
                .fillMaxWidth(),
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
    }
}
