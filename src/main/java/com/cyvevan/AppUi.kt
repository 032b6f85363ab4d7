package com.cyvevan

import androidx.compose.runtime.Composable
import com.cyvevan.di.AppContainer
import com.cyvevan.ui.nav.AppNavGraph

/**
 * The app's root composable. The screens read the container through LocalAppContainer, which
 * MainActivity provides around this call.
 */
@Composable
fun App(container: AppContainer) {
    AppNavGraph()
}
