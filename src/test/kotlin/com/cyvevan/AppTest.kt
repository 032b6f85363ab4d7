/*
 * Shared base of the Robolectric UI tests. Each test launches MainActivity through an
 * ActivityScenario with BackendStub reset, then drives the screen through compose finders that
 * poll while idling the paused main looper. Most helpers build on waitForText, which both waits
 * for a node and returns the first match, so click, type, menuOf and assertAbove tolerate screens
 * that appear late. Tests can also write data straight through the app's repositories with
 * doneTest and fileIn, then look for it on screen, or start over as another device with newDevice.
 */
package com.cyvevan

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.cyvevan.di.AppContainer
import com.cyvevan.stub.BackendStub
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking

/**
 * Base of the tests that drive the app from its start: MainActivity under Robolectric, against the
 * backend stand-in (stubs/). [newDevice] wipes the app's data and starts it again, as a second
 * device would.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * The rule is an empty one because ActivityScenario, not the rule, launches the activity; the
     * rule still finds its compose hierarchy.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    lateinit var scenario: ActivityScenario<MainActivity>

    val app: App get() = ApplicationProvider.getApplicationContext()
    val container: AppContainer get() = app.container

    @Before
    fun launch() {
        // Clearing the stub before each launch keeps accounts and tests from leaking between
        // tests. The stub itself starts once per class, in startStub.
        BackendStub.reset()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun close() {
        scenario.close()
    }

    /** Closes the app, drops its database and settings, builds a new container and opens it again. */
    fun newDevice() {
        scenario.close()
        // The preferences are cleared with commit, which writes synchronously, so the files are
        // empty before onCreate builds the new container from them.
        app.deleteDatabase("n16ass.db")
        for (name in listOf("n16ass_auth_plain", "n16ass_settings", "n16ass_sync")) {
            app.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit()
        }
        app.onCreate()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Waits (running the main looper, network on real threads) until [text] shows. */
    fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000): SemanticsNodeInteraction {
        compose.waitUntil(timeoutMs) {
            // Each poll runs 100 ms of the paused main looper. Without it, posted UI work and the
            // results of background calls would never reach the screen.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
        }
        return compose.onAllNodes(hasText(text, substring))[0]
    }

    fun click(text: String) = waitForText(text).performClick()

    fun clickDescription(description: String) = compose.onNodeWithContentDescription(description).performClick()

    /** Types into the text field that shows [label] (its label or current text). */
    fun type(label: String, text: String) {
        waitForText(label)
        // The substring match also finds a field by its current text, as when HomeTest replaces
        // "Ocean 16" with "Oce".
        compose.onNode(hasSetTextAction() and hasText(label, substring = true)).performTextReplacement(text)
    }

    /** Home menu → Account → Register, then signs up and waits for the account page. */
    fun signUp(email: String, password: String = "secret123") {
        openMenu("アカウント")
        // These labels are literal strings rather than str lookups, so they must match the app's
        // displayed texts exactly.
        click("Register")
        type("Email", email)
        type("Password", password)
        click("Create account")
        // The form's own field shows the email too; "Log out" shows only on the account page.
        waitForText(str(R.string.account_logout))
    }

    /** Opens the Home overflow menu and taps [item]. */
    fun openMenu(item: String) {
        clickDescription("メニュー")
        click(item)
    }

    fun str(id: Int, vararg args: Any): String = app.getString(id, *args)

    /** Waits, running the main looper, until [condition] holds. */
    fun waitUntil(condition: () -> Boolean) = compose.waitUntil(15_000) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        condition()
    }

    fun waitGone(text: String) = waitUntil { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /** The system back button. */
    fun back() {
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // A full second of looper time lets the navigation settle before the next finder runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }

    /** Opens the ⋮ menu of the card or folder row titled [title]. */
    fun menuOf(title: String) {
        waitForText(title)
        // The ⋮ button is taken as the clickable node whose parent carries the title text. This
        // finds it only when the title and the button share one parent node.
        compose.onNode(hasClickAction() and hasParent(hasText(title))).performClick()
    }

    /** Waits for both texts and checks that [upper] shows above [lower] in the list. */
    fun assertAbove(upper: String, lower: String) {
        // Top edges are compared in root coordinates. Unclipped bounds keep a row's real position
        // even when it is partly scrolled out.
        val top = waitForText(upper).getUnclippedBoundsInRoot().top
        assertTrue("$upper above $lower", top < waitForText(lower).getUnclippedBoundsInRoot().top)
    }

    /** A folder made through the app's repository, holding [testId]; returns the folder's id. */
    fun fileIn(folder: String, testId: Long): Long = runBlocking {
        val repo = container.folderRepository
        // also moves the test into the new folder while keeping create's folder id as the result.
        repo.create(folder).also { repo.moveTest(testId, it) }
    }

    /**
     * A done test written through the app's repository: level 16 words "<stimulus> 1".."16", then
     * "<stimulus> 8.0".. for the pairs, and [finalWord]. Returns its local id.
     */
    fun doneTest(stimulus: String, finalWord: String = "$stimulus end"): Long = runBlocking {
        val repo = container.repository
        val id = repo.createDraft(stimulus)
        // This writes 16 first-level words, then 8, 4 and 2 words for the pair levels, then the
        // single level-1 word: 31 saves before finishTest.
        for (i in 0 until 16) repo.saveAssociation(id, 16, i, "$stimulus ${i + 1}")
        for (level in listOf(8, 4, 2)) for (i in 0 until level) repo.saveAssociation(id, level, i, "$stimulus $level.$i")
        repo.saveAssociation(id, 1, 0, finalWord)
        repo.finishTest(id, finalWord)
        id
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startStub() {
            BackendStub.start()
        }
    }
}
