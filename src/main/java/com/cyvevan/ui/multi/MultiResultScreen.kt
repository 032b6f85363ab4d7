/*
 * Shows the result of one multi-test analysis, chosen by id. A ViewModel keyed to that id provides
 * the analysis item and its source tests as state flows, and the screen redraws whenever either
 * one emits. While the item is null, a spinner fills the body. Once the item is present, a
 * scrolling column shows the summary, belief cards, program cards, a block that depends on the
 * language, and rows that link back to source tests. The share action in the top bar builds its
 * text from the same two flows, and the private composables below each render one belief, program
 * or source row.
 */
package com.cyvevan.ui.multi

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.cyvevan.R
import com.cyvevan.di.LocalAppContainer
import com.cyvevan.domain.localeTagFor
import com.cyvevan.ui.result.MarkdownText

/**
 * The same string is shown as the link text and opened as the link target, so editing it changes
 * both.
 */
private const val BIG5_URL = "https://personality-test.example/metaprogram?utm_source=16assoc"

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MultiResultScreen(
    id: String,
    onBack: () -> Unit,
    onOpenTest: (Long) -> Unit,
) {
    val c = LocalAppContainer.current
    // Keying by id gives each analysis its own ViewModel in the store, and it is reused across
    // recompositions for that id.
    val vm: MultiResultViewModel = viewModel(
        key = "multi-result-$id",
        factory = viewModelFactory {
            initializer {
                // The factory runs only when the store has no ViewModel for this key yet, and it
                // uses the DAO, repository and client from the app container.
                MultiResultViewModel(c.multiAnalysisDao, c.repository, c.multiAnalysisClient, id)
            }
        },
    )
    // The sources flow may already have entries before the item arrives, but they are rendered
    // only after the item is non-null.
    val item by vm.item.collectAsState()
    val sources by vm.sources.collectAsState()
    val ctx = LocalContext.current
    // The language tag is taken from the first configured locale and remembered, so recompositions
    // do not compute it again.
    val appLanguage = remember { localeTagFor(ctx.resources.configuration.locales[0].language) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.multi_result_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                },
                actions = {
                    IconButton(onClick = {
                        vm.item.value?.let { current ->
                            val text = current.shareText(ctx) + "\n\n" + vm.sources.value.joinToString("\n") { source ->
                                source.brief.stimulus + " — " + source.brief.finalWord
                            }
                            // This reads the flows' current values at click time rather than the
                            // collected state, and nothing happens while the item is null. The
                            // text is the item's share text, a blank line, then one "stimulus —
                            // finalWord" line per source. For example, three sources add three
                            // lines after the gap.
                            shareText(ctx, ctx.getString(R.string.multi_share_title), text)
                        }
                    }) {
                        Icon(Icons.Outlined.Share, contentDescription = stringResource(R.string.share))
                    }
                },
            )
        },
    ) { padding ->
        val current = item
        if (current == null) {
            Box(Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // This returns only from the Scaffold content lambda, so the spinner is the body's
            // only content until an item exists.
            return@Scaffold
        }
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            MarkdownText(current.summary, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(20.dp))

            Text(stringResource(R.string.multi_beliefs), style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            for (belief in current.beliefs) {
                BeliefCard(belief, appLanguage)
            }
            Spacer(Modifier.height(20.dp))

            Text(stringResource(R.string.multi_programs), style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            for (program in current.programs) {
                ProgramCard(program, appLanguage)
            }
            Spacer(Modifier.height(20.dp))

            // For the "ru" tag, this notice card takes the place of the recommendations entirely,
            // even when recommendations exist. For other tags with an empty list, nothing is shown
            // here.
            if (appLanguage == "ru") {
                Card(
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
                ) {
                    Column(Modifier.padding(16.dp)) {
                        Text(
                            stringResource(R.string.multi_russian_notice),
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            BIG5_URL,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.clickable {
                                // The link is opened with an ACTION_VIEW intent started from the
                                // composition's context.
                                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(BIG5_URL)))
                            },
                        )
                    }
                }
            } else if (current.recommendations.isNotEmpty()) {
                Text(stringResource(R.string.multi_recs), style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                for (rec in current.recommendations) {
                    Text(
                        "• $rec",
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(bottom = 4.dp),
                    )
                }
            }

            // An empty source list leaves out the whole section, header and spacing included.
            if (sources.isNotEmpty()) {
                Spacer(Modifier.height(20.dp))
                Text(stringResource(R.string.multi_source_tests), style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                for (src in sources) {
                    SourceTestRow(src, onOpenTest)
                }
            }

            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun SourceTestRow(source: SourceTestUi, onOpenTest: (Long) -> Unit) {
    // Copying the id into a local lets the null check below carry into the click lambda as a
    // non-null Long.
    val localId = source.localId
    // The clickable modifier comes before the padding, so the padded area also responds to taps.
    // Rows without a local id get neither a click handler nor the chevron.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (localId != null) Modifier.clickable { onOpenTest(localId) } else Modifier)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight makes the text take the remaining width, which pushes the chevron to the
        // row's end.
        Text(
            sourceRowText(source.brief.stimulus, source.brief.finalWord),
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f),
        )
        if (localId != null) {
            Text("›", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * The stimulus is bold and the rest is plain. For example, "sun" and "warmth" give a bold "sun"
 * followed by " — warmth".
 */
private fun sourceRowText(stimulus: String, finalWord: String): AnnotatedString = buildAnnotatedString {
    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(stimulus) }
    append(" — ")
    append(finalWord)
}

@Composable
private fun BeliefCard(belief: MultiBeliefUi, appLanguage: String) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(Modifier.padding(12.dp)) {
            // The belief text is bold, with its evidence below in a smaller style.
            MarkdownText(belief.text, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold))
            Spacer(Modifier.height(4.dp))
            MarkdownText(belief.evidence, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(8.dp))
            // The empty onClick makes the chip display only; its label comes from the belief for
            // the app language.
            AssistChip(onClick = {}, label = { Text(belief.typeLabel(appLanguage)) })
        }
    }
}

@Composable
private fun ProgramCard(program: MultiProgramUi, appLanguage: String) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(Modifier.padding(12.dp)) {
            // The heading is built from the program code and the app language rather than taken
            // from a stored name.
            Text(programDisplayName(program.code, appLanguage), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(4.dp))
            MarkdownText(program.description, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(4.dp))
            // The manifestation uses the smaller style in the muted onSurfaceVariant color, under
            // the description.
            MarkdownText(
                program.manifestation,
                style = MaterialTheme.typography.bodySmall.copy(color = MaterialTheme.colorScheme.onSurfaceVariant),
            )
        }
    }
}
