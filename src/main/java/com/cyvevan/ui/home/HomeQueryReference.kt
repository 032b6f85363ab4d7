/*
 * Exposes HomeViewModel's setQuery as a plain String callback.
 */
package com.cyvevan.ui.home

internal fun setQueryRef(vm: HomeViewModel): (String) -> Unit = vm::setQuery
