/*
 * Backs the result screen for one test. It combines the repository's test and association flows
 * into a ResultUiState, with associations grouped by level. It also runs AI analysis as a small
 * state machine in analysisUi and passes note, word, delete and share actions on to the
 * repositories. The init-time recovery and runAnalysis share analysisJob and analysisUi, so a new
 * analysis cancels whichever job is still running.
 */
package com.cyvevan.ui.result

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cyvevan.data.SecureAuthStore
import com.cyvevan.data.SettingsStore
import com.cyvevan.domain.AnalysisOutcome
import com.cyvevan.domain.AnalysisRepository
import com.cyvevan.domain.ShareResult
import com.cyvevan.domain.ShareTestUseCase
import com.cyvevan.domain.TestRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ResultViewModel(
    private val repo: TestRepository,
    private val testId: Long,
    private val analysis: AnalysisRepository,
    private val settings: SettingsStore,
    private val authStore: SecureAuthStore,
    private val shareTestUseCase: ShareTestUseCase,
) : ViewModel() {

    private val _analysisUi = MutableStateFlow<AnalysisUi>(AnalysisUi.Idle)
    val analysisUi: StateFlow<AnalysisUi> = _analysisUi.asStateFlow()

    /**
     * Set to true after a successful analysis so the UI opens it. The UI must call consumeAutoOpen
     * afterwards, or the flag stays true and the analysis opens again.
     */
    private val _autoOpenAnalysis = MutableStateFlow(false)
    val autoOpenAnalysis: StateFlow<Boolean> = _autoOpenAnalysis.asStateFlow()
    private var analysisJob: Job? = null

    /**
     * WhileSubscribed(5_000) keeps both queries alive for 5 seconds after the last collector
     * leaves, so a quick resubscribe does not restart them. ResultUiState() is shown until the
     * first combined emission.
     */
    val state: StateFlow<ResultUiState> = combine(
        repo.observeTest(testId),
        repo.observeAssociations(testId),
    ) { test, assocs ->
        ResultUiState(test = test, byLevel = assocs.groupBy { it.level })
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ResultUiState())

    init {
        // 孤儿恢复：若上次任务持久化了 jobId 且当前无进行中的分析，冷启动时补取其结果。
        analysisJob = viewModelScope.launch {
            val t = repo.getTest(testId) ?: return@launch
            // Recovery only runs if a job id was persisted and nothing has moved analysisUi off
            // Idle in the meantime.
            if (t.pendingAnalysisJobId == null || _analysisUi.value != AnalysisUi.Idle) return@launch
            _analysisUi.value = AnalysisUi.Loading
            when (val out = analysis.resume(testId)) {
                is AnalysisOutcome.Done -> {
                    _analysisUi.value = AnalysisUi.Idle
                    _autoOpenAnalysis.value = true
                }
                is AnalysisOutcome.Error -> _analysisUi.value =
                    if (out.reason == "unauthenticated") {
                        authStore.clear(); AnalysisUi.NeedLogin
                    } else AnalysisUi.Error(out.reason)
                // A null result means there was nothing to recover, so the state returns to Idle.
                null -> _analysisUi.value = AnalysisUi.Idle
            }
        }
    }

    fun requestAnalysis() {
        // Login is checked before consent, so a user who has neither sees NeedLogin first.
        if (authStore.token() == null) { _analysisUi.value = AnalysisUi.NeedLogin; return }
        if (!settings.aiConsentGranted) { _analysisUi.value = AnalysisUi.NeedConsent; return }
        runAnalysis()
    }

    /**
     * Records consent and starts analysis without checking the token again.
     */
    fun grantConsentAndAnalyze() { settings.aiConsentGranted = true; runAnalysis() }

    fun consumeAutoOpen() { _autoOpenAnalysis.value = false }

    fun dismissConsent() { _analysisUi.value = AnalysisUi.Idle }

    private fun runAnalysis() {
        // Cancelling first, including the init recovery job, stops a late result from an older job
        // overwriting analysisUi.
        analysisJob?.cancel()
        _analysisUi.value = AnalysisUi.Loading
        analysisJob = viewModelScope.launch {
            when (val out = analysis.analyze(testId)) {
                is AnalysisOutcome.Done -> {
                    _analysisUi.value = AnalysisUi.Idle
                    _autoOpenAnalysis.value = true
                }
                is AnalysisOutcome.Error -> _analysisUi.value =
                    if (out.reason == "unauthenticated") {
                        authStore.clear(); AnalysisUi.NeedLogin
                    } else AnalysisUi.Error(out.reason)
            }
        }
    }

    private var noteJob: Job? = null
    /**
     * Debounces note saves. Calls at 0, 200 and 400 ms cause one write at about 900 ms, holding
     * the last text.
     */
    fun updateNote(text: String) {
        noteJob?.cancel()
        noteJob = viewModelScope.launch {
            delay(500)
            repo.updateNote(testId, text)
        }
    }

    fun editFinalWord(text: String) {
        // Blank input is ignored, so a blank final word is never saved.
        if (text.isBlank()) return
        viewModelScope.launch { repo.updateFinalWord(testId, text) }
    }

    fun editAssociation(level: Int, position: Int, text: String) {
        if (text.isBlank()) return
        viewModelScope.launch { repo.editAssociation(testId, level, position, text) }
    }

    /**
     * onDone runs only after softDelete returns, inside the coroutine. The launched Job is
     * returned to the caller.
     */
    fun softDelete(onDone: () -> Unit) = viewModelScope.launch {
        repo.softDelete(testId); onDone()
    }

    fun share(
        onUrl: (String) -> Unit,
        onNeedLogin: () -> Unit,
        onError: () -> Unit,
        onPreparing: () -> Unit = {},
    ) {
        viewModelScope.launch {
            // Each ShareResult case calls exactly one callback. onPreparing is handed to the use
            // case to call.
            when (val r = shareTestUseCase.share(testId, onPreparing)) {
                is ShareResult.Url -> onUrl(r.url)
                ShareResult.NeedLogin -> onNeedLogin()
                ShareResult.Failed -> onError()
            }
        }
    }
}
