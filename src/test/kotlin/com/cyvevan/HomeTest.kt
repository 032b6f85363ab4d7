/*
 * Exercises Home's History tab. Tests are written straight through the repositories, then the
 * screen is checked for folder grouping, search scopes, moving and renaming, folder deletion,
 * persisted collapse and the overflow menu. Order is checked with assertAbove, and absence with
 * waitGone once the list has had time to update.
 */
package com.cyvevan

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.cyvevan.domain.SyncStatus
import com.cyvevan.stub.BackendStub
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Home: the list grouped by folder, search and scopes, folder actions, the menu. */
@Config(qualifiers = "h800dp") // room for two folders with a test each
class HomeTest : AppTest() {
    @Test
    fun doneTestListedUnderItsFolderAndFoundOnlyInTheMatchingScope() {
        fileIn("Work", doneTest("Ocean"))
        doneTest("Forest")
        click(str(R.string.home_tab_history))
        // Folders head their tests and unfiled tests follow the no-folder header, so Work, Ocean,
        // the header and Forest must appear top to bottom.
        assertAbove("Work", "Ocean")
        assertAbove("Ocean", str(R.string.home_no_folder))
        assertAbove(str(R.string.home_no_folder), "Forest")

        // "Ocean 16" is one of Ocean's associations, in neither its stimulus nor its final word.
        click(str(R.string.home_filter_stimulus))
        click(str(R.string.home_filter_result))
        type(str(R.string.home_search), "Ocean 16")
        // Ocean showing while Forest hides means the query was matched through the associations.
        waitForText("Ocean")
        waitGone("Forest")

        click(str(R.string.home_filter_associations))
        click(str(R.string.home_filter_stimulus))
        // Now only the stimulus can match, so Ocean drops out for "Ocean 16". It returns once the
        // query is cut to "Oce".
        waitGone("Ocean")
        type("Ocean 16", "Oce")
        waitForText("Ocean")
        waitGone("Forest")
    }

    @Test
    fun testMovedToNewFolderThenFolderRenamed() {
        doneTest("River")
        click(str(R.string.home_tab_history))
        menuOf("River")
        click(str(R.string.folder_move_to))
        type(str(R.string.folder_new), "Trips")
        clickButton(str(R.string.folder_create))
        assertAbove("Trips", "River")
        // With its only test moved away, the no-folder header disappears.
        waitGone(str(R.string.home_no_folder))

        menuOf("Trips")
        click(str(R.string.folder_rename))
        // The rename field starts with the current name, so it is found by "Trips".
        type("Trips", "Journeys")
        clickButton(str(R.string.folder_rename))
        assertAbove("Journeys", "River")
        waitGone("Trips")
    }

    @Test
    fun testMovedWhenSignedInReachesTheServer() {
        doneTest("Lake")
        signUp("mover@example.com")
        // The sign-in sync has pushed the test and marked it synced.
        waitUntil { container.syncCoordinator.status.value is SyncStatus.Synced && serverFolderOf("Lake") == "" }
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        click(str(R.string.home_tab_history))
        menuOf("Lake")
        click(str(R.string.folder_move_to))
        type(str(R.string.folder_new), "Lakes")
        clickButton(str(R.string.folder_create))
        // A non-empty server folder id shows that the move was pushed after the sign-in sync;
        // before that, the server still had "" for unfiled.
        waitUntil { serverFolderOf("Lake")?.isNotEmpty() == true }
    }

    @Test
    fun folderDeletedAloneKeepsItsTestUnfiledAndWithItsTestsTrashesThem() {
        fileIn("Loose", doneTest("Alpha"))
        fileIn("Gone", doneTest("Beta"))
        click(str(R.string.home_tab_history))

        menuOf("Loose")
        click(str(R.string.folder_delete))
        clickButton(str(R.string.folder_delete_only))
        waitGone("Loose")
        // Deleting the folder alone puts Alpha back under the no-folder header.
        assertAbove(str(R.string.home_no_folder), "Alpha")

        menuOf("Gone")
        click(str(R.string.folder_delete))
        clickButton(str(R.string.folder_delete_with_tests))
        waitGone("Gone")
        waitGone("Beta")
        waitForText("Alpha")

        openMenu("ゴミ箱")
        waitForText(str(R.string.trash_title))
        // Deleting with tests sends Beta to the trash, which lists it, while Alpha, still on Home,
        // is absent there.
        waitForText("Beta")
        assertTrue(compose.onAllNodes(hasText("Alpha")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun collapsedFolderStaysCollapsedAfterRestart() {
        fileIn("Closed", doneTest("Hidden"))
        fileIn("Open", doneTest("Shown"))
        click(str(R.string.home_tab_history))
        waitForText("Hidden")
        click("Closed")
        // Tapping a folder's header collapses it and hides its tests.
        waitGone("Hidden")

        // A new activity and view model: only the saved setting can keep the folder collapsed.
        scenario.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        click(str(R.string.home_tab_history))
        waitForText("Shown")
        waitForText("Closed")
        // Shown appearing proves the list has loaded, so Hidden's absence comes from the collapse
        // and not from a slow load.
        assertTrue(compose.onAllNodes(hasText("Hidden")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun menuOpensAboutTrashAndAccount() {
        for ((item, title) in listOf(
            "情報" to R.string.about_header_title,
            "ゴミ箱" to R.string.trash_empty,
            "アカウント" to R.string.account_logged_out,
        )) {
            openMenu(item)
            // Each page is recognised by a text it shows in a fresh state: the About header, the
            // empty trash and the logged-out account.
            waitForText(str(title))
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // The new-test button shows on Home, so each round starts from Home again.
            waitForText(str(R.string.home_new_test))
        }
    }

    @Test
    fun aboutScrollsToItsLastLevel() {
        openMenu("情報")
        waitForText("Lvl 4").performScrollTo().assertIsDisplayed()
    }

    /** Clicks the button [text] of a dialog whose title may read the same. */
    private fun clickButton(text: String) {
        waitForText(text)
        compose.onNode(hasText(text) and hasClickAction()).performClick()
    }

    /** The server's folder id of the synced test [stimulus] ("" unfiled), null while not pushed. */
    private fun serverFolderOf(stimulus: String): String? =
        BackendStub.testsOf("mover@example.com").firstOrNull { it.getString("stimulus") == stimulus }
            ?.let { if (it.isNull("folderId")) "" else it.getString("folderId") }

}
