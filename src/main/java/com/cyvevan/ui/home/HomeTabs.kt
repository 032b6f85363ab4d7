/*
 * Draws the two home tabs, and both read and write one shared index.
 */
package com.cyvevan.ui.home

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.cyvevan.R

@Composable
internal fun HomeTabs(selectedTab: MutableState<Int?>) {
    // Index 0 marks the sessions tab, and a null index leaves both tabs unselected.
    Tab(
        selected = selectedTab.value == 0,
        onClick = { selectedTab.value = 0 },
        text = { Text(stringResource(R.string.home_tab_sessions)) },
    )
    // Index 1 marks the history tab, and any other value selects neither tab.
    Tab(
        selected = selectedTab.value == 1,
        onClick = { selectedTab.value = 1 },
        text = { Text(stringResource(R.string.home_tab_history)) },
    )
}
