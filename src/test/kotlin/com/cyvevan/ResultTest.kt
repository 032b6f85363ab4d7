/*
 * Drives a finished test's result screen through the Compose UI under Robolectric, with
 * BackendStub as the server. It covers word and note edits that must survive reopening, the AI
 * analysis gated by login, consent and balance, a pending analysis job that resumes, and sharing a
 * test the server does not yet hold. openResult reaches the screen through History. editWord saves
 * a dialog and waits for its title to vanish. signedInWithTest waits for the login sync before
 * creating its test, so that test exists only locally until something pushes it.
 */
package com.cyvevan

import android.content.Intent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.cyvevan.domain.SyncStatus
import com.cyvevan.stub.BackendStub
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** A done test's result, its edits, the AI analysis and the share link. */
class ResultTest : AppTest() {
    /**
     * BackendStub finds accounts by this address trimmed and lowercased, so signUp, setBalance and
     * testsOf must all be given this same string.
     */
    private val email = "ann@example.com"

    /**
     * Reads the row straight from the repository, bypassing the UI; it is polled inside waitUntil
     * lambdas, and !! fails the test if the row is gone.
     */
    private fun test(id: Long) = runBlocking { container.repository.getTest(id) }!!

    /** Home → History → the test's card, until its result shows. */
    private fun openResult(stimulus: String) {
        click(str(R.string.home_tab_history))
        click(stimulus)
        waitForText(str(R.string.result_final_label))
    }

    private fun scrollClick(text: String) = waitForText(text).performScrollTo().performClick()

    /** Types [text] into the open word dialog (its field shows [old]), saves and waits for the dialog to close. */
    private fun editWord(old: String, text: String, title: Int) {
        type(old, text)
        click(str(R.string.result_edit_save))
        // The typed text already matches hasText inside the open dialog's field, so a later
        // waitForText of the new word would pass too early; waiting for the dialog title to
        // disappear proves the dialog closed.
        compose.waitUntil { compose.onAllNodes(hasText(str(title))).fetchSemanticsNodes().isEmpty() }
    }

    /** Signed up, a done test "sun" written after the login sync, back on Home. */
    private fun signedInWithTest(): Long {
        signUp(email)
        waitForText(str(R.string.account_balance, 0))
        // Without this wait, the login sync could push the test created next, and the share test's
        // check that the server holds no tests would fail.
        compose.waitUntil(15_000) { container.syncCoordinator.status.value is SyncStatus.Synced }
        val id = doneTest("sun")
        back()
        return id
    }

    @Test
    fun resultShowsItsWordsAndKeepsItsEdits() {
        val id = doneTest("sun")
        openResult("sun")
        // These are the first and last of the 16 words and the last word of the 8, 4 and 2 levels
        // (for example "sun 8.7" is index 7 of 0..7), plus the final word, so every level is
        // checked as rendered.
        for (w in listOf("sun 1", "sun 16", "sun 8.7", "sun 4.3", "sun 2.1", "sun end")) waitForText(w)
        click("sun end")
        editWord("sun end", "tide", R.string.result_edit_final_title)
        waitForText("tide")
        // A cell of the 16-word level opens a different dialog, titled result_cell_dialog_title,
        // so editWord waits on that title instead.
        waitForText("sun 3").performScrollTo().performClick()
        editWord("sun 3", "wave", R.string.result_cell_dialog_title)
        waitForText("wave")
        waitForText(str(R.string.result_note_label)).performScrollTo()
        type(str(R.string.result_note_label), "calm")
        // Advances Robolectric's paused main looper so main-thread work posted with a delay runs;
        // the note is then polled from the database, not from the screen.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        compose.waitUntil { test(id).note == "calm" }
        assertEquals("sun", test(id).stimulus)

        // Leaving and reopening the result means the words and note checked next must come back
        // from storage.
        clickDescription(str(R.string.back))
        openResult("sun")
        waitForText("tide")
        waitForText("wave")
        // Matches the editable field by its label plus a set-text action, so the value "calm" is
        // checked in the field itself.
        compose.onNode(hasSetTextAction() and hasText(str(R.string.result_note_label))).assert(hasText("calm"))
    }

    @Test
    fun signedOutAnalysisAsksForLoginAndOpensAccount() {
        doneTest("sun")
        openResult("sun")
        scrollClick(str(R.string.result_ai_request))
        waitForText(str(R.string.result_ai_need_login))
        // The stub records every start request body, even refused ones, so null proves no request
        // was sent while signed out.
        assertNull(BackendStub.lastAnalysisRequest)
        click(str(R.string.account_login))
        waitForText(str(R.string.account_logged_out))
    }

    @Test
    fun analysisNeedsBalanceThenShowsTheTextOfThisTest() {
        signedInWithTest()
        openResult("sun")
        scrollClick(str(R.string.result_ai_request))
        click(str(R.string.result_consent_confirm))
        // The stub checks consent before balance, and a new account starts at 0, so this request
        // comes back 402 no_balance.
        waitForText(str(R.string.result_ai_error_no_balance))

        BackendStub.setBalance(email, 1)
        // No consent is confirmed this time; the test expects the earlier consent to carry over.
        scrollClick(str(R.string.result_ai_request))
        // The stub writes "**16:** sun 1, ..."; the expected text has no asterisks, so the
        // markdown is expected to be rendered rather than shown raw.
        waitForText("16: " + (1..16).joinToString(", ") { "sun $it" }, substring = true)
        waitForText("8: " + (0..7).joinToString(", ") { "sun 8.$it" }, substring = true)
    }

    @Test
    fun pendingAnalysisResumesWhenTheResultReopens() {
        val id = signedInWithTest()
        BackendStub.setBalance(email, 1)
        // While held, the stub answers every poll of an unfinished job with "running", so the job
        // stays pending.
        BackendStub.holdJobs(true)
        openResult("sun")
        scrollClick(str(R.string.result_ai_request))
        click(str(R.string.result_consent_confirm))
        compose.waitUntil(15_000) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            // A stored job id is what lets the reopened result resume the job instead of starting
            // a new one.
            test(id).pendingAnalysisJobId != null
        }
        clickDescription(str(R.string.back))
        waitForText(str(R.string.home_new_test))
        BackendStub.holdJobs(false)
        click("sun")
        // The balance of 1 was spent when the job started, so a fresh start would get no_balance;
        // seeing the text proves the stored job was polled.
        waitForText("16: sun 1, sun 2", substring = true)
    }

    @Test
    fun shareOfAnUnsyncedTestSyncsItAndHandsTheLinkToTheShareSheet() {
        val id = signedInWithTest()
        openResult("sun")
        assertTrue(BackendStub.testsOf(email).isEmpty())
        clickDescription(str(R.string.share_button))
        var sent: Intent? = null
        compose.waitUntil(15_000) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            sent = shadowOf(app).nextStartedActivity
            sent != null
        }
        assertEquals(Intent.ACTION_CHOOSER, sent!!.action)
        val url = sent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The stub's share route returns 404 for a test id the caller does not own on the server,
        // so a /t/ link means the test was pushed first.
        assertTrue(url, url.startsWith("${BackendStub.baseUrl}/t/"))
        assertNotNull(test(id).remoteId)
        assertEquals(listOf("sun"), BackendStub.testsOf(email).map { it.getString("stimulus") })
        assertEquals(str(R.string.share_preparing), ShadowToast.getTextOfLatestToast())
    }
}
