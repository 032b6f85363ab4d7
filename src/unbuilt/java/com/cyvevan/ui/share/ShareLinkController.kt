package com.cyvevan.ui.share

import com.cyvevan.R
import com.cyvevan.domain.CurrentShare
import com.cyvevan.domain.RevokeResult
import com.cyvevan.domain.ShareResult
import com.cyvevan.domain.ShareTestUseCase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Share-link dialog controller: fetches the current link on open, creates one on request,
 * revokes on revoke. The caller supplies side effects via callbacks; the controller only
 * drives the share state.
 */
class ShareLinkController(
    private val scope: CoroutineScope,
    private val testId: Long,
    private val useCase: ShareTestUseCase,
) {
    /**
     * Only create and revoke set busy; open never does.
     */
    private val _ui = MutableStateFlow(ShareLinkUi())
    val ui: StateFlow<ShareLinkUi> = _ui.asStateFlow()

    /** Opens the dialog: fetches the current link and resets the transient UI state. */
    fun open() {
        if (_ui.value.busy) return // a create or revoke is still in flight: don't reset
        // Replaces the whole UI state, dropping any earlier message.
        _ui.value = ShareLinkUi(ShareLinkState.Loading)
        scope.launch {
            val state = when (val c = useCase.current(testId)) {
                is CurrentShare.Link -> ShareLinkState.Link(c.url)
                // Needing login or a failed fetch both show as no link, with no message.
                CurrentShare.None, CurrentShare.NeedLogin, CurrentShare.Failed -> ShareLinkState.None
            }
            _ui.value = ShareLinkUi(state = state)
        }
    }

    /** Creates a share link and hands it to onUrl; otherwise reports the need to log in or a failure. */
    fun create(onUrl: (String) -> Unit, onNeedLogin: () -> Unit, onPreparing: () -> Unit) {
        // beginBusy makes a second tap a no-op until this request finishes.
        if (!beginBusy()) return
        scope.launch {
            when (val r = useCase.share(testId, onPreparing)) {
                is ShareResult.Url -> {
                    // A fresh state holding the link, which also clears busy.
                    _ui.value = ShareLinkUi(ShareLinkState.Link(r.url))
                    onUrl(r.url)
                }
                // Every outcome must clear busy, or later create and revoke calls stop at the
                // guard.
                ShareResult.NeedLogin -> { _ui.update { it.copy(busy = false) }; onNeedLogin() }
                ShareResult.Failed -> _ui.update { it.copy(busy = false, errorRes = R.string.share_failed) }
            }
        }
    }

    /** Revokes the share link; NeedLogin/Failed map to distinct dialog messages. */
    fun revoke() {
        if (!beginBusy()) return
        scope.launch {
            when (useCase.revoke(testId)) {
                // A fresh state with no link, which also clears busy.
                RevokeResult.Done -> _ui.value = ShareLinkUi(ShareLinkState.None)
                RevokeResult.NeedLogin -> _ui.update { it.copy(busy = false, errorRes = R.string.share_need_login) }
                RevokeResult.Failed -> _ui.update { it.copy(busy = false, errorRes = R.string.share_revoke_failed) }
            }
        }
    }

    /** Marks the UI busy and clears the message; false (and a no-op) when already busy. */
    private fun beginBusy(): Boolean {
        if (_ui.value.busy) return false
        _ui.update { it.copy(busy = true, errorRes = null) }
        return true
    }
}
