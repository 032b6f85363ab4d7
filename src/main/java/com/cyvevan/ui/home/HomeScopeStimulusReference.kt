/*
 * Exposes HomeViewModel's setScopeStimulus as a plain Boolean callback.
 */
package com.cyvevan.ui.home

internal fun setScopeStimulusRef(vm: HomeViewModel): (Boolean) -> Unit = vm::setScopeStimulus
