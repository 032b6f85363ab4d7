/*
 * Drives a step-by-step text entry flow for one test: sixteen words are filled in one at a time,
 * then rows of 8, 4 and 2 entries, then a single final entry. On creation it reads the test and
 * its stored associations and works out where to resume. It then publishes everything as one
 * immutable UI state. Navigation methods only move the current slot and prefill the draft from
 * stored text. saveAndAdvance writes the draft to the repository before advancing, and the final
 * entry finishes the test and requests a sync.
 */
package com.cyvevan.ui.mindmap

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cyvevan.data.entity.AssociationEntity
import com.cyvevan.domain.ResumePoint
import com.cyvevan.domain.SyncCoordinator
import com.cyvevan.domain.TestRepository
import com.cyvevan.domain.computeResumePoint
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 心智导图流程：16 词 → 8 组 → 4 组 → 2 组 → 1 主词 → 完成。
 */
class MindMapViewModel(
    private val repo: TestRepository,
    private val testId: Long,
    private val sync: SyncCoordinator,
) : ViewModel() {

    /**
     * This is the single source of UI state; every method replaces it with a copy, and several
     * read _state.value synchronously before deciding what to do.
     */
    private val _state = MutableStateFlow(MindMapUiState())
    val state: StateFlow<MindMapUiState> = _state.asStateFlow()

    /**
     * Loading starts on construction, so the state keeps its defaults until the repository
     * coroutine completes.
     */
    init {
        load()
    }

    private fun load() {
        viewModelScope.launch {
            // If no test row exists for testId, the coroutine exits and the state keeps its
            // defaults.
            val test = repo.getTest(testId) ?: return@launch
            val assocs = repo.getAssociations(testId)
            // Each slice has exactly `level` entries indexed by position, taking the first stored
            // association with a matching level and position, or "" if none exists. For example,
            // level 4 with rows at positions 0 and 2 gives [a, "", c, ""].
            val l16 = sliceLevel(assocs, 16)
            val l8 = sliceLevel(assocs, 8)
            val l4 = sliceLevel(assocs, 4)
            val l2 = sliceLevel(assocs, 2)
            val l1 = sliceLevel(assocs, 1).firstOrNull().orEmpty()
            val point = computeResumePoint(test, assocs)
            // firstEmptyIndex is capped at 15 so the position stays a valid index into the
            // 16-entry list; a Stimulus resume point starts at word 0.
            val phase = when (point) {
                is ResumePoint.Level16 -> MindMapPhase.FillingLevel16(point.firstEmptyIndex.coerceAtMost(15))
                is ResumePoint.Pairing -> MindMapPhase.Pairing(point.level, point.pairIndex)
                ResumePoint.Result -> MindMapPhase.Done
                ResumePoint.Stimulus -> MindMapPhase.FillingLevel16(0)
            }
            // The draft is prefilled with the text already stored at the resumed slot; an
            // unexpected pairing level gets "".
            val draft = when (phase) {
                is MindMapPhase.FillingLevel16 -> l16.getOrElse(phase.position) { "" }
                is MindMapPhase.Pairing -> when (phase.level) {
                    1 -> l1
                    2 -> l2.getOrElse(phase.pairIndex) { "" }
                    4 -> l4.getOrElse(phase.pairIndex) { "" }
                    8 -> l8.getOrElse(phase.pairIndex) { "" }
                    else -> ""
                }
                MindMapPhase.Done -> ""
            }
            _state.update {
                it.copy(
                    test = test, level16 = l16, level8 = l8, level4 = l4, level2 = l2,
                    level1 = l1, phase = phase, draftInput = draft,
                )
            }
        }
    }

    /** level 个位置（0..level-1）的已存文本，缺失为空串。 */
    private fun sliceLevel(assocs: List<AssociationEntity>, level: Int): List<String> =
        (0 until level).map { pos -> assocs.firstOrNull { it.level == level && it.position == pos }?.text.orEmpty() }

    /**
     * This only edits the draft; nothing is persisted until saveAndAdvance.
     */
    fun updateDraft(text: String) = _state.update { it.copy(draftInput = text) }

    /** 把一个候选词追加到草稿（已有内容保留并接空格）。 */
    fun insertPairWord(word: String) = updateDraft(appendPairWord(_state.value.draftInput, word))

    fun selectCell(level: Int, position: Int) {
        val s = _state.value
        // Once the flow is Done, cell taps are ignored.
        if (s.phase == MindMapPhase.Done) return
        // Level 16 selects a word slot and any other level selects a pairing slot; a position
        // outside the stored list just yields an empty draft through getOrElse.
        val phase = if (level == 16) MindMapPhase.FillingLevel16(position) else MindMapPhase.Pairing(level, position)
        val draft = when (phase) {
            is MindMapPhase.FillingLevel16 -> s.level16.getOrElse(phase.position) { "" }
            is MindMapPhase.Pairing -> s.valuesAt(phase.level).getOrElse(phase.pairIndex) { "" }
            else -> ""
        }
        _state.update { it.copy(phase = phase, draftInput = draft) }
    }

    fun goPrev() {
        val s = _state.value
        // Stepping back crosses level boundaries: Pairing(4, 0) goes to Pairing(8, 7), the last
        // slot of the level above, and Pairing(8, 0) goes back to word 15.
        val prev: MindMapPhase? = when (val p = s.phase) {
            is MindMapPhase.FillingLevel16 -> if (p.position > 0) MindMapPhase.FillingLevel16(p.position - 1) else null
            is MindMapPhase.Pairing -> when {
                p.pairIndex > 0 -> MindMapPhase.Pairing(p.level, p.pairIndex - 1)
                p.level == 8 -> MindMapPhase.FillingLevel16(15)
                else -> MindMapPhase.Pairing(p.level * 2, p.level * 2 - 1)
            }
            MindMapPhase.Done -> null
        }
        // At word 0, or when Done, there is no previous slot, so the state is left unchanged.
        prev ?: return
        val draft = when (prev) {
            is MindMapPhase.FillingLevel16 -> s.level16.getOrElse(prev.position) { "" }
            is MindMapPhase.Pairing -> s.valuesAt(prev.level).getOrElse(prev.pairIndex) { "" }
            else -> ""
        }
        _state.update { it.copy(phase = prev, draftInput = draft) }
    }

    fun saveAndAdvance(onFinished: () -> Unit) {
        val s = _state.value
        val text = s.draftInput.trim()
        // A whitespace-only draft returns before any coroutine starts, so nothing is saved.
        if (text.isBlank()) return
        // The phase and lists used below come from the snapshot s read before the launch, and the
        // new state is built from that snapshot.
        viewModelScope.launch {
            when (val p = s.phase) {
                MindMapPhase.Done -> return@launch
                is MindMapPhase.FillingLevel16 -> {
                    repo.saveAssociation(testId, 16, p.position, text)
                    val newLevel16 = s.level16.toMutableList().also { it[p.position] = text }
                    // After position 15 (15 + 1 = 16), the flow moves to the first pair of level
                    // 8.
                    val next: MindMapPhase =
                        if (p.position + 1 < 16) MindMapPhase.FillingLevel16(p.position + 1)
                        else MindMapPhase.Pairing(8, 0)
                    // The prefill reads the updated list, so the next slot shows any text already
                    // stored there.
                    val draft = nextPrefill(s.copy(level16 = newLevel16), next)
                    _state.update { it.copy(level16 = newLevel16, phase = next, draftInput = draft) }
                }
                is MindMapPhase.Pairing -> {
                    repo.saveAssociation(testId, p.level, p.pairIndex, text)
                    var cur = s
                    when (p.level) {
                        1 -> cur = cur.copy(level1 = text)
                        2 -> { val m = cur.level2.toMutableList().also { it[p.pairIndex] = text }; cur = cur.copy(level2 = m) }
                        4 -> { val m = cur.level4.toMutableList().also { it[p.pairIndex] = text }; cur = cur.copy(level4 = m) }
                        8 -> { val m = cur.level8.toMutableList().also { it[p.pairIndex] = text }; cur = cur.copy(level8 = m) }
                    }
                    val next: MindMapPhase = when {
                        p.level == 1 -> MindMapPhase.Done
                        // Finishing the last pair of a level moves to the first slot of the level
                        // below it: Pairing(8, 7) goes to Pairing(4, 0), and Pairing(2, 1) goes to
                        // Pairing(1, 0).
                        p.pairIndex + 1 >= p.level -> MindMapPhase.Pairing(p.level / 2, 0)
                        else -> MindMapPhase.Pairing(p.level, p.pairIndex + 1)
                    }
                    // The level-1 entry ends the flow: finishTest receives the same text, a sync
                    // is requested, and onFinished runs only after the Done state is published.
                    if (p.level == 1) {
                        repo.finishTest(testId, text)
                        sync.requestSync()
                        _state.update { cur.copy(phase = MindMapPhase.Done, draftInput = "") }
                        onFinished()
                    } else {
                        val draft = nextPrefill(cur, next)
                        _state.update { cur.copy(phase = next, draftInput = draft) }
                    }
                }
            }
        }
    }

    /**
     * This is the same lookup as in selectCell and goPrev, but it reads the supplied state, so
     * callers can pass a copy that has not been published yet.
     */
    private fun nextPrefill(s: MindMapUiState, phase: MindMapPhase): String = when (phase) {
        is MindMapPhase.FillingLevel16 -> s.level16.getOrElse(phase.position) { "" }
        is MindMapPhase.Pairing -> s.valuesAt(phase.level).getOrElse(phase.pairIndex) { "" }
        else -> ""
    }
}

/**
 * 把候选词拼进当前草稿：草稿非空白则去掉右侧空白后用一个空格接上词，否则直接放词。
 * trimEnd 仅去右侧，已有前导内容一律保留。
 */
fun appendPairWord(current: String, word: String): String =
    if (current.isNotBlank()) current.trimEnd() + " " + word else word
