/*
 * Holds the stimulus text as it is typed and, on start, saves it trimmed as a draft, passing the
 * returned Long to a callback.
 */
package com.cyvevan.ui.stimulus

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cyvevan.domain.TestRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class StimulusViewModel(private val repo: TestRepository) : ViewModel() {
    private val _text = MutableStateFlow("")
    val text: StateFlow<String> = _text.asStateFlow()
    fun update(s: String) { _text.value = s }
    /**
     * The text is read once, when start is called, so later updates do not change that draft.
     */
    fun start(onCreated: (Long) -> Unit) {
        val s = _text.value.trim()
        // Blank or whitespace-only input creates nothing, and onCreated is never called.
        if (s.isBlank()) return
        // onCreated runs only after the suspending repository call returns.
        viewModelScope.launch { onCreated(repo.createDraft(s)) }
    }
}
