@file:JvmName("AppContainerKt")

package com.cyvevan.di

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/** Fails on read unless a container has been provided. */
val LocalAppContainer: ProvidableCompositionLocal<AppContainer> = compositionLocalOf<AppContainer> {
    // Reading this without a CompositionLocalProvider throws IllegalStateException; there is no
    // default.
    error("AppContainer not provided")
}
