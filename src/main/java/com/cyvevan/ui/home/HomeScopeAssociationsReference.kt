/*
 * Exposes HomeViewModel's setScopeAssociations as a plain Boolean callback.
 */
package com.cyvevan.ui.home

internal fun setScopeAssociationsRef(vm: HomeViewModel): (Boolean) -> Unit = vm::setScopeAssociations
