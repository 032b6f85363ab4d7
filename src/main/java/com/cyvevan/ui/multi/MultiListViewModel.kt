/*
 * Backs a list screen of multi analyses: it exposes repository history as a StateFlow and runs
 * analysis jobs through launchJob, which drives pending, event and lastError. On creation it
 * resumes a pending job recorded in settings. Otherwise it starts one run for startIds and marks
 * this in SavedStateHandle, so a recreated instance does not start it again. Failing both, it
 * surfaces an earlier failed job. retry is ignored while the last launched job is active.
 */
package com.cyvevan.ui.multi

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cyvevan.data.SettingsStore
import com.cyvevan.data.db.MultiAnalysisEntity
import com.cyvevan.domain.MultiAnalysisRepository
import com.cyvevan.domain.MultiRunOutcome
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 多面体分析一覧 VM。
 * 設定の永続状態から pending / lastError を復元し、中断ジョブがあれば再開、
 * 未消化の startIds があれば自動起動する。
 */
class MultiListViewModel(
    private val repo: MultiAnalysisRepository,
    private val settings: SettingsStore,
    private val startIds: List<Long>? = null,
    private val savedState: SavedStateHandle = SavedStateHandle(),
) : ViewModel() {

    /**
     * Last job from launchJob, which retry checks; refresh runs outside it.
     */
    private var job: Job? = null

    /** 履歴。リポジトリの Flow を StateFlow として保持 */
    val history: StateFlow<List<MultiAnalysisEntity>> =
        repo.history().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** startIds による自動起動がまだ消化されていないか */
    private val startIdsPending: Boolean =
        !startIds.isNullOrEmpty() && savedState.get<Boolean>(KEY_START_CONSUMED) != true

    /**
     * Starts true under the same conditions that make init launch a job, so progress shows at
     * once.
     */
    private val _pending = MutableStateFlow(settings.pendingMultiJobId != null || startIdsPending)
    val pending: StateFlow<Boolean> = _pending

    private val _event = MutableStateFlow<MultiRunOutcome?>(null)
    val event: StateFlow<MultiRunOutcome?> = _event

    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError

    init {
        if (settings.pendingMultiJobId != null) {
            // 自動起動を消化済みとして記録してから中断ジョブを再開
            savedState[KEY_START_CONSUMED] = true
            launchJob { repo.resume() }
        } else if (startIdsPending) {
            savedState[KEY_START_CONSUMED] = true
            // startIds is non-null here, because startIdsPending requires a non-empty list.
            launchJob { repo.run(startIds!!) }
        } else if (settings.failedMultiJobId != null) {
            _lastError.value = "failed"
        }
    }

    /** 一覧を DB の状態に合わせて再取得 */
    fun refresh() {
        viewModelScope.launch { repo.refreshHistory() }
    }

    /** 直前の失敗ジョブを再実行。実行中は無視 */
    fun retry() {
        if (job?.isActive == true) return
        launchJob { repo.retryLastFailed() }
    }

    /** A null outcome (nothing to resume or retry) only ends the pending state. */
    private fun launchJob(block: suspend () -> MultiRunOutcome?) {
        job = viewModelScope.launch {
            _pending.value = true
            val outcome = block()
            _pending.value = false
            // A null outcome leaves event and lastError as they were.
            outcome?.let(::applyOutcome)
        }
    }

    /**
     * A StateFlow drops a value equal to its current one, so an identical repeated outcome is not
     * emitted again.
     */
    private fun applyOutcome(outcome: MultiRunOutcome) {
        _event.value = outcome
        // エラー以外の結果では lastError を消す
        _lastError.value = (outcome as? MultiRunOutcome.Error)?.reason
    }

    private companion object {
        /**
         * SavedStateHandle key recording that the startIds run was already launched.
         */
        const val KEY_START_CONSUMED = "multi_start_consumed"
    }
}
