package com.cyvevan.ui.home

import androidx.compose.runtime.MutableState

/**
 * Starts the multi analysis of the selection once consent is given; without consent it opens the
 * consent dialog, whose confirm grants it and calls this again. Outside 3..15 it does nothing.
 */
internal fun tryStartMulti(
    vm: HomeViewModel,
    onStartMulti: (List<Long>) -> Unit,
    showMultiConsent: MutableState<Boolean>,
) {
    when (val gate = vm.requestStartMulti()) {
        is HomeViewModel.StartGate.Proceed -> {
            vm.exitSelectionMode()
            onStartMulti(gate.ids)
        }
        HomeViewModel.StartGate.NeedConsent -> showMultiConsent.value = true
        null -> Unit
    }
}
