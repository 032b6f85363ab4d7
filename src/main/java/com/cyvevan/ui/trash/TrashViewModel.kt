/*
 * Exposes deleted entities from the repository as UI state and forwards restore and purge actions
 * to it.
 */
package com.cyvevan.ui.trash

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cyvevan.data.entity.TestEntity
import com.cyvevan.domain.TestRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class TrashViewModel(private val repo: TestRepository) : ViewModel() {
    /**
     * Starts as an empty list; collection stops five seconds after the last subscriber leaves.
     */
    val items: StateFlow<List<TestEntity>> = repo.observeDeleted()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Each action runs in its own coroutine, cancelled with the ViewModel; the Job lets callers
     * await it.
     */
    fun restore(id: Long): Job = viewModelScope.launch { repo.restore(id) }
    fun purge(id: Long): Job = viewModelScope.launch { repo.purge(id) }
}
