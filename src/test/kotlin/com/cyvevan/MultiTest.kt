/*
 * Runs the multi analysis against BackendStub on a phone-sized screen. Three done tests are synced
 * through sign-up, picked in Home's selection mode and run. The result, share text, history, retry
 * and balance gate are then checked. Each test first calls syncedDoneTests, which waits for server
 * ids, then openMultiList and runSelection walk the intro gate, selection and consent in that
 * order.
 */
package com.cyvevan

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.cyvevan.stub.BackendStub
import com.cyvevan.ui.multi.programDisplayName
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * A multi analysis from Home's ◈, its result and history, against the stand-in.
 * A phone-sized screen: on Robolectric's default 470dp the selection bar leaves the list no room.
 */
@Config(qualifiers = "w411dp-h891dp")
class MultiTest : AppTest() {
    private val email = "mia@example.com"
    private val stimuli = listOf("alpha", "beta", "gamma")

    @Test
    fun runFromHomeSelectionShowsTheResultAndTheHistoryOnAnotherDevice() {
        syncedDoneTests()
        // Three tests cost 2, as runNeedsThreeTestsAndTheBalance shows, so a balance of 2 covers
        // one run.
        BackendStub.setBalance(email, 2)
        openMultiList()
        waitForText(str(R.string.multi_empty))
        runSelection()

        for (s in stimuli) {
            waitForText("$s → $s end", substring = true)
            waitForText("«$s» comes down to «$s end»", substring = true)
        }
        val row = runBlocking { container.multiAnalysisDao.getById(container.multiAnalysisDao.allIds().single()) }!!
        // The program codes come from the stored row's comma-separated list, and each must show
        // under its English display name.
        for (code in row.programsCsv.split(",")) waitForText(programDisplayName(code, "en"))

        clickDescription(str(R.string.share))
        // Sharing starts a chooser whose wrapped intent carries the result as text. Robolectric
        // records the chooser as the next started activity.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(sent, "alpha → alpha end" in sent && "«gamma» comes down to «gamma end»" in sent)

        waitForText("beta — beta end").performScrollTo().performClick()
        waitForText(str(R.string.result_final_label))
        waitForText("beta end")

        // A second device logs in to the same account and must find the run in its history, under
        // the entry labelled with the count 3.
        newDevice()
        openMenu("アカウント")
        click(str(R.string.account_login))
        type(str(R.string.auth_email), email)
        type(str(R.string.auth_password), "secret123")
        compose.onNode(hasText(str(R.string.login_submit)) and hasClickAction()).performClick()
        waitForText(str(R.string.account_logout))
        back()
        openMultiList()
        click(str(R.string.home_history_count, 3))
        waitForText("gamma → gamma end", substring = true)
    }

    /** At balance 0 the bar blocks the run and says why; with balance, 2 tests are not enough. */
    @Test
    fun runNeedsThreeTestsAndTheBalance() {
        syncedDoneTests()
        openMultiList()
        click(str(R.string.multi_new))
        stimuli.forEach { click(it) }
        // At balance 0 the bar shows the need, 2 against 0, and the error, and Start stays
        // disabled.
        waitForText(str(R.string.multi_need_balance, 2, 0))
        waitForText(str(R.string.multi_err_no_balance))
        waitForText(str(R.string.multi_start)).assertIsNotEnabled()

        click(str(R.string.home_cancel_selection))
        BackendStub.setBalance(email, 2)
        clickDescription(str(R.string.multi_menu))
        click(str(R.string.multi_new))
        click("alpha")
        click("beta")
        waitForText(str(R.string.multi_cost, 1))
        // Two tests cost 1 but are fewer than the three a run needs, so Start stays disabled.
        waitForText(str(R.string.multi_start)).assertIsNotEnabled()
        click("gamma")
        waitForText(str(R.string.multi_cost, 2))
        waitGone(str(R.string.multi_err_no_balance)) // the balance comes from the profile fetch
        waitForText(str(R.string.multi_start)).assertIsEnabled()
    }

    @Test
    fun failedRunOffersRetryAndTheRetryGivesTheResult() {
        syncedDoneTests()
        BackendStub.setBalance(email, 2)
        // The next multi request fails, so the first run shows the generic error and only the
        // retry brings the result.
        BackendStub.failNextMulti()
        openMultiList()
        runSelection()
        waitForText(str(R.string.multi_err_generic))
        click(str(R.string.multi_retry))
        waitForText("alpha → alpha end", substring = true)
    }

    /** Done tests written before sign-up; the sign-up's sync gives them their server ids. */
    private fun syncedDoneTests() {
        val ids = stimuli.map { doneTest(it) }
        signUp(email)
        compose.waitUntil(15_000) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            // Polls until every test has a remoteId, which means the sign-up's sync has pushed all
            // three.
            runBlocking { ids.all { container.repository.getTest(it)?.remoteId != null } }
        }
        back()
    }

    /** Home ◈ → the intro gate's confirm → the multi list. */
    private fun openMultiList() {
        clickDescription(str(R.string.multi_menu))
        click(str(R.string.multi_intro_confirm))
        waitForText(str(R.string.multi_new))
    }

    /** List → new → Home's selection of the three tests → run → consent. */
    private fun runSelection() {
        click(str(R.string.multi_new))
        stimuli.forEach { click(it) }
        // Start waits on the balance from the profile fetch, so the no-balance error must clear
        // before the tap.
        waitGone(str(R.string.multi_err_no_balance))
        click(str(R.string.multi_start))
        click(str(R.string.result_consent_confirm))
    }
}
