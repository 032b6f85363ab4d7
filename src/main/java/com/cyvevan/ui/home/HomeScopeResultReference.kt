/*
 * Exposes HomeViewModel's setScopeResult as a plain Boolean callback.
 */
package com.cyvevan.ui.home

internal fun setScopeResultRef(vm: HomeViewModel): (Boolean) -> Unit = vm::setScopeResult
