package com.cyvevan

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.lifecycle.lifecycleScope
import com.cyvevan.data.AuthState
import com.cyvevan.data.sync.folderTokenFromUri
import com.cyvevan.di.AppContainer
import com.cyvevan.di.LocalAppContainer
import com.cyvevan.ui.theme.N16assTheme
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        val container = (application as App).container
        // 초대 딥링크 — 콜드 스타트 케이스.
        if (savedInstanceState == null) handleShareIntent(intent)
        // An invite kept while signed out is redeemed as soon as the user signs in.
        lifecycleScope.launch {
            container.authStore.state.drop(1).collect { if (it is AuthState.LoggedIn) redeemPendingInvite() }
        }
        setContent {
            N16assTheme {
                CompositionLocalProvider(LocalAppContainer provides container) {
                    App(container = LocalAppContainer.current)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so that later getIntent calls see this invite link rather than the
        // launch intent.
        setIntent(intent)
        // 이미 실행 중인 상태에서 사용자가 초대 링크를 다시 탭한 경우 — 즉시 처리.
        handleShareIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // 대기 중인 초대가 있으면 여기서 다시 처리.
        redeemPendingInvite()
    }

    private fun handleShareIntent(intent: Intent?) {
        // Only VIEW intents carry invite links. Any other action, or a URI with no folder token,
        // is ignored.
        if (intent?.action != Intent.ACTION_VIEW) return
        val token = folderTokenFromUri(intent.dataString) ?: return
        (application as App).container.stashFolderInvite(token)
        // 담아둔 토큰으로 즉시 한 번 더 시도.
        redeemPendingInvite()
    }

    /**
     * Called from onResume, handleShareIntent and on sign-in, so a new link may be tried twice; a
     * NONE outcome shows nothing.
     */
    private fun redeemPendingInvite() {
        val container = (application as App).container
        // The attempt is cancelled if the activity is destroyed before it finishes.
        lifecycleScope.launch {
            when (container.consumePendingFolderInvite()) {
                AppContainer.InviteOutcome.JOINED ->
                    toast(R.string.folder_join_done)
                AppContainer.InviteOutcome.NOT_LOGGED_IN ->
                    toast(R.string.folder_join_need_login)
                AppContainer.InviteOutcome.FAILED ->
                    toast(R.string.share_failed)
                AppContainer.InviteOutcome.NONE -> { /* no pending invite */ }
            }
        }
    }

    @Suppress("SameParameterValue")
    private fun toast(resId: Int) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()
    }
}
