/*
 * Loads one stored multi-analysis by id and exposes it to the UI as two lazily loaded state flows,
 * the parsed result and its source tests, plus a share action that asks the client for a link.
 */
package com.cyvevan.ui.multi

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cyvevan.data.MultiAnalysisClient
import com.cyvevan.data.db.MultiAnalysisDao
import com.cyvevan.data.parseTestsBrief
import com.cyvevan.domain.TestRepository
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MultiResultViewModel(
    private val dao: MultiAnalysisDao,
    private val testRepo: TestRepository,
    private val client: MultiAnalysisClient,
    private val id: String,
) : ViewModel() {

    /**
     * Null both before the first load and when the record is missing or its JSON fails to parse;
     * the query runs again if collection resumes after five idle seconds.
     */
    val item: StateFlow<MultiStructuredUi?> = flow {
        emit(dao.getById(id)?.let { parseMultiStructured(it.structuredJson) })
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    val sources: StateFlow<List<SourceTestUi>> = flow {
        val briefs = dao.getById(id)?.let { parseTestsBrief(it.testsJson) }.orEmpty()
        // Each brief is resolved to a local test id one after another, so the list appears only
        // after every lookup has finished.
        emit(briefs.map { SourceTestUi(it, localTestIdFor(it.id)) })
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    suspend fun localTestIdFor(remoteId: String): Long? = testRepo.localIdForRemote(remoteId)

    fun share(onUrl: (String) -> Unit, onError: () -> Unit, onPreparing: () -> Unit = {}) {
        onPreparing()
        viewModelScope.launch {
            client.shareMulti(id)?.let(onUrl) ?: onError()
        }
    }
}
