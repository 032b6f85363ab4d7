/*
 * Runs the app end to end against BackendStub to check sync between two simulated devices and
 * folder sharing between two accounts. A device is the app's database files plus three
 * SharedPreferences files: saveDevice copies them, and useDevice writes a saved copy back and
 * relaunches MainActivity. newDevice comes from AppTest. Links are opened by relaunching
 * MainActivity with a VIEW intent. Shared links are read from the chooser intent the app starts.
 * refresh waits for the sync button to show before tapping it.
 */
package com.cyvevan

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.cyvevan.stub.BackendStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Sync and shared folders: two devices and two accounts against the stand-in. */
class SyncTest : AppTest() {
    @Test
    fun testMadeOnOneDeviceReachesASecondAndItsEditComesBackAfterRefresh() {
        signUp(ANN)
        doneTest("Lake")
        home()
        refresh()
        // Waits on the stub's stored rows rather than the screen, so the push itself is confirmed.
        waitUntil { BackendStub.testsOf(ANN).any { it.getString("stimulus") == "Lake" } }
        // The device copy comes next, so no sync may still be writing to the database.
        awaitSyncIdle()
        // 31 is 16 + 8 + 4 + 2 level words plus the final word, the same 31 texts the second
        // device checks below.
        assertEquals(31, BackendStub.testsOf(ANN).single().getJSONArray("associations").length())
        val first = saveDevice()

        newDevice()
        logIn(ANN)
        home()
        click(str(R.string.home_tab_history))
        click("Lake")
        // Levels 8, 4 and 2 give "Lake 8.0".."Lake 8.7", "Lake 4.0".."Lake 4.3" and "Lake 2.0",
        // "Lake 2.1".
        val words = (1..16).map { "Lake $it" } +
            listOf(8, 4, 2).flatMap { level -> (0 until level).map { "Lake $level.$it" } } + "Lake end"
        words.forEach { waitForText(it) }
        click("Lake end")
        type("Lake end", "Lake calm")
        click(str(R.string.result_edit_save))
        waitForText("Lake calm")
        clickDescription(str(R.string.back))
        refresh()
        // The edit counts as synced only once the server row holds the new final word.
        waitUntil { BackendStub.testsOf(ANN).single().optString("finalWord") == "Lake calm" }
        awaitSyncIdle()

        // The first device's saved copy predates the edit, so "Lake calm" can only arrive through
        // the refresh below.
        useDevice(first)
        click(str(R.string.home_tab_history))
        refresh()
        waitForText("Lake calm")
    }

    @Test
    fun folderSharedByOwnerShowsItsTestsAsForeignToAMemberUntilLeft() {
        signUp(ANN)
        fileIn("Club", doneTest("Maple"))
        home()
        menuOf("Club")
        click(str(R.string.folder_share_btn))
        click(str(R.string.folder_share_create))
        val url = sharedText()
        assertTrue(url, url.startsWith("${BackendStub.baseUrl}/f/"))

        newDevice()
        signUp(BEN)
        home()
        // BEN opens ANN's link while signed in; the stub's join route records a member for anyone
        // but the folder's owner.
        openLink(url)
        waitForToast(str(R.string.folder_join_done))
        click(str(R.string.home_tab_history))
        // The stub labels an owner by nickname, else email; the test expects ANN's email here.
        waitForText(str(R.string.folder_shared_from, ANN))
        assertAbove("Club", "Maple")
        // No "no folder" header may show, so the foreign test appears only inside its folder.
        assertTrue(compose.onAllNodes(hasText(str(R.string.home_no_folder))).fetchSemanticsNodes().isEmpty())

        menuOf("Club")
        click(str(R.string.folder_leave_btn))
        // Leaving sets leftAt in the stub. The next pull reports the shared folder as deleted at
        // that time, and its tests drop out of foreignTests because the folder is no longer
        // visible.
        waitGone("Maple")
        waitGone("Club")
    }

    @Test
    fun inviteOpenedSignedOutAsksToSignInAndJoinsAfterLogin() {
        signUp(ANN)
        val folderId = fileIn("Choir", doneTest("Cedar"))
        // Makes the link through the container, skipping the share UI; !! fails the test if no URL
        // comes back.
        val url = runBlocking { container.shareFolder(folderId, "view") }!!

        newDevice()
        openLink(url)
        waitForToast(str(R.string.folder_join_need_login))
        signUp(BEN)
        // After sign-up the join completes without the link being opened again, so the app must
        // keep the invite across the login.
        waitForToast(str(R.string.folder_join_done))
        home()
        click(str(R.string.home_tab_history))
        assertAbove("Choir", "Cedar")
    }

    /** One device's data: its database files and its preferences. */
    private class Device(val files: Map<File, ByteArray>, val prefs: Map<String, Map<String, *>>)

    private fun saveDevice(): Device {
        val db = app.getDatabasePath("n16ass.db")
        /**
         * The -wal file is copied too because, in SQLite's WAL mode, recent commits can still sit
         * there rather than in the main file.
         */
        val files = listOf(db, File("$db-wal")).filter { it.exists() }.associateWith { it.readBytes() }
        return Device(files, PREFS.associateWith { HashMap(app.getSharedPreferences(it, Context.MODE_PRIVATE).all) })
    }

    /** Closes the app and starts it again on [device]'s data, as that device. */
    private fun useDevice(device: Device) {
        // The running activity closes before its database files are replaced.
        scenario.close()
        app.deleteDatabase("n16ass.db")
        device.files.forEach { (file, bytes) -> file.writeBytes(bytes) }
        for ((name, values) in device.prefs) {
            // Clearing first keeps keys written by the other device from surviving the restore.
            val edit = app.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear()
            for ((key, value) in values) {
                when (value) {
                    is String -> edit.putString(key, value)
                    is Long -> edit.putLong(key, value)
                    is Int -> edit.putInt(key, value)
                    is Boolean -> edit.putBoolean(key, value)
                    is Set<*> -> edit.putStringSet(key, value.map { it.toString() }.toSet())
                }
            }
            // commit writes synchronously, so the restored values are on disk before the App
            // starts again.
            edit.commit()
        }
        // Runs the App's onCreate again so its start-up work reads the restored files.
        app.onCreate()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** The link tapped in another app: MainActivity starts again with it as a VIEW intent. */
    private fun openLink(url: String) {
        scenario.close()
        scenario = ActivityScenario.launch(Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(app, MainActivity::class.java))
    }

    /** Home menu → Account → Log in, then waits for the account page. */
    private fun logIn(email: String) {
        openMenu("アカウント")
        click(str(R.string.account_login))
        type(str(R.string.auth_email), email)
        type(str(R.string.auth_password), "secret123")
        // Requiring a click action keeps any non-clickable node with the same text from matching.
        compose.onNode(hasText(str(R.string.login_submit)) and hasClickAction()).performClick()
        waitForText(str(R.string.account_logout))
    }

    /** Back from the account page to Home. */
    private fun home() {
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitForText(str(R.string.home_new_test))
    }

    /** Waits until Home's sync button shows again (no sync runs, so none writes after a device change). */
    private fun awaitSyncIdle() =
        waitUntil { compose.onAllNodes(hasContentDescription("同期")).fetchSemanticsNodes().isNotEmpty() }

    /** Taps Home's sync button once it shows. */
    private fun refresh() {
        awaitSyncIdle()
        clickDescription("同期")
    }

    /** The text that went to the system share sheet. */
    private fun sharedText(): String {
        var chooser: Intent? = null
        // nextStartedActivity removes the intent it returns, so it is kept in chooser when found.
        waitUntil { shadowOf(app).nextStartedActivity?.also { chooser = it } != null }
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        return send.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    private fun waitForToast(text: String) = waitUntil { ShadowToast.getTextOfLatestToast() == text }

    private companion object {
        const val ANN = "ann@example.com"
        const val BEN = "ben@example.com"
        /**
         * The three preference files saveDevice copies and useDevice restores.
         */
        val PREFS = listOf("n16ass_auth_plain", "n16ass_settings", "n16ass_sync")
    }
}
