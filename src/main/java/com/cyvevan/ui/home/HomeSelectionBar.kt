/*
 * Renders the bar shown in selection mode for starting a multi analysis. It shows the cost for the
 * current selection size and a balance warning. It also has a link that sets multiIntroMode to
 * INFO, plus start and cancel buttons. balanceOk and selectionCost arrive precomputed, and this
 * composable only reads them. Start is enabled only when the selection count lies in
 * MULTI_MIN_TESTS..MULTI_MAX_TESTS and balanceOk is true. It then passes the view model,
 * onStartMulti and showMultiConsent to tryStartMulti. Cancel calls exitSelectionMode on the view
 * model.
 */
package com.cyvevan.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyvevan.R
import com.cyvevan.ui.multi.MULTI_MAX_TESTS
import com.cyvevan.ui.multi.MULTI_MIN_TESTS
import com.cyvevan.ui.multi.multiAnalysisCost

/**
 * selected and balance are read as State, so the bar recomposes when either changes. selectionCost
 * appears only in the warning, while the headline cost is recomputed from the selection size.
 */
@Composable
internal fun HomeSelectionBar(
    balanceOk: Boolean,
    selectionCost: Int,
    selected: State<Set<Long>>,
    balance: State<Int?>,
    multiIntroMode: MutableState<MultiIntroMode?>,
    vm: HomeViewModel,
    onStartMulti: (List<Long>) -> Unit,
    showMultiConsent: MutableState<Boolean>,
) {
    // navigationBarsPadding keeps the content above the system navigation bar before the inner
    // padding is added.
    Column(
        modifier = Modifier
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(R.string.multi_cost, multiAnalysisCost(selected.value.size)),
            style = MaterialTheme.typography.labelMedium,
        )
        // The warning needs a count inside the allowed range, so an out-of-range count shows no
        // warning even when balanceOk is false.
        if (selected.value.size in MULTI_MIN_TESTS..MULTI_MAX_TESTS && !balanceOk) {
            // A null balance is shown as 0 in this message.
            Text(
                stringResource(R.string.multi_need_balance, selectionCost, balance.value ?: 0),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelMedium,
            )
            Text(
                stringResource(R.string.multi_err_no_balance),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // Zero content padding lines the link text up with the texts above it.
        TextButton(
            onClick = { multiIntroMode.value = MultiIntroMode.INFO },
            contentPadding = PaddingValues(horizontal = 0.dp, vertical = 0.dp),
        ) { Text(stringResource(R.string.multi_intro_link)) }
        Spacer(Modifier.height(8.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // This uses the same range check as the warning. For example, a valid count with
            // balanceOk false disables this button while the warning is shown.
            val canRun = selected.value.size in MULTI_MIN_TESTS..MULTI_MAX_TESTS && balanceOk
            Button(
                onClick = { tryStartMulti(vm, onStartMulti, showMultiConsent) },
                modifier = Modifier.weight(1f),
                enabled = canRun,
            ) { Text(stringResource(R.string.multi_start)) }
            // Cancel stays enabled whatever the selection size or balance.
            OutlinedButton(
                onClick = vm::exitSelectionMode,
                modifier = Modifier.weight(1f),
            ) { Text(stringResource(R.string.home_cancel_selection)) }
        }
    }
}
