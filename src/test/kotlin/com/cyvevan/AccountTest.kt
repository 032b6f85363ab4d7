/*
 * Drives the Account page end to end through AppTest's helpers against BackendStub. It covers
 * registering, logging out and in again, server error texts against the form's own checks, a
 * nickname read back from the profile, and the analysis language carried on the next request.
 * BackendStub is reset before every test, so each test that needs an account signs up first.
 */
package com.cyvevan

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.cyvevan.stub.BackendStub
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Home menu → Account, against the stand-in. */
class AccountTest : AppTest() {
    private val email = "ann@example.com"

    @Test
    fun registerThenLogOutAndLogInAgain() {
        signUp(email)
        // A new account starts at balance 0, formatted through the same resource the page uses.
        waitForText(str(R.string.account_balance, 0))
        logOut()
        // Log out lands on Home, so the Account page is reached again through the menu and shows
        // the logged-out text.
        openMenu("アカウント")
        waitForText(str(R.string.account_logged_out))
        click(str(R.string.account_login))
        fillAndSubmit(email, "secret123", str(R.string.login_submit))
        waitForText(email)
        waitForText(str(R.string.account_balance, 0))
    }

    /**
     * A blank email and an empty password are refused by the form itself: sent to the stand-in's
     * login they would come back as a wrong password.
     */
    @Test
    fun errorsShowTheirTextsAndEmptyFieldsAreRefusedBeforeAnyRequest() {
        signUp(email)
        logOut()
        openMenu("アカウント")
        click(str(R.string.account_register))
        // Registering the email signed up above must fail with the email-taken text.
        fillAndSubmit(email, "secret123", str(R.string.register_submit))
        waitForText(str(R.string.auth_error_email_taken))

        click(str(R.string.auth_have_account))
        fillAndSubmit(email, "wrong-password", str(R.string.login_submit))
        waitForText(str(R.string.auth_error_invalid_credentials))

        // An email of one space is refused by the form as invalid.
        fillAndSubmit(" ", "secret123", str(R.string.login_submit))
        waitForText(str(R.string.auth_error_invalid_email))
        // An empty password is refused by the form as weak. The stub's login would answer it as a
        // wrong password instead.
        fillAndSubmit(email, "", str(R.string.login_submit))
        waitForText(str(R.string.auth_error_weak_password))
        // The invalid-credentials text from the wrong-password attempt is gone, and neither blank
        // submit brought it back.
        compose.onNode(hasText(str(R.string.auth_error_invalid_credentials))).assertDoesNotExist()
    }

    @Test
    fun nicknameSurvivesReopeningAccount() {
        signUp(email)
        type(str(R.string.account_nickname), "Annie")
        click(str(R.string.account_nickname_save))
        waitForText("Annie")
        back()
        openMenu("アカウント")
        waitForText(email)
        // A new Account page reads the nickname from the server's profile.
        waitForText("Annie")
    }

    @Test
    fun analysisLanguageChosenOnAccountIsWhatTheNextRequestCarries() {
        openMenu("アカウント")
        // The language is picked while logged out, before sign-up, yet the later analysis request
        // must still carry it.
        click("Русский")
        back()
        signUp(email)
        BackendStub.setBalance(email, 1)
        back()
        doneTest("Meer")
        click(str(R.string.home_tab_history))
        click("Meer")
        waitForText(str(R.string.result_ai_request)).performScrollTo().performClick()
        click(str(R.string.result_consent_confirm))
        // The request goes out on a background thread, so each poll idles the main looper until
        // BackendStub has recorded it.
        compose.waitUntil(15_000) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            BackendStub.lastAnalysisRequest != null
        }
        assertEquals("ru", BackendStub.lastAnalysisRequest!!.getString("locale"))
    }

    /** Types into the auth form and taps its submit button (the login title has the same text). */
    private fun fillAndSubmit(mail: String, password: String, submit: String) {
        type(str(R.string.auth_email), mail)
        type(str(R.string.auth_password), password)
        compose.onNode(hasText(submit) and hasClickAction()).performClick()
    }

    /** Account → log out, which returns to Home. */
    private fun logOut() {
        click(str(R.string.account_logout))
        // The History tab shows only on Home, so its text confirms that log out has navigated
        // back.
        waitForText(str(R.string.home_tab_history))
    }
}
