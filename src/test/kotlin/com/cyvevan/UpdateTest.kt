/*
 * Exercises the update check from Home's menu against BackendStub. Its manifest announces
 * BuildConfig.VERSION_CODE + 1 unless a test changes it, and its .apk route streams 300 KiB in 16
 * KiB chunks. Each download test sets whether the app may request package installs. It then
 * follows the dialog to the installer intent, the unknown-sources settings, a cancelled download,
 * or the up-to-date message.
 */
package com.cyvevan

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasText
import com.cyvevan.stub.BackendStub
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Update: Home menu → check for updates, against the stand-in's manifest and file. */
class UpdateTest : AppTest() {
    /**
     * Matches the stub's default announcement, whose version name is "1." plus this code.
     */
    private val newVersion = BuildConfig.VERSION_CODE + 1

    @Test
    fun availableUpdateDownloadsAndStartsTheInstallerForTheFile() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        openMenu("アップデート確認")
        waitForText(str(R.string.update_available_title))
        waitForText("1.$newVersion")
        click(str(R.string.update_download))
        waitForText(str(R.string.update_ready_title))
        click(str(R.string.update_install))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The file is saved under the cache's updates folder and handed to the installer through
        // the app's FileProvider authority, with read permission granted.
        assertEquals("content://com.cyvevan.fileprovider/updates/update-$newVersion.apk", intent.data.toString())
        // 300 × 1024 = 307200 bytes, the stub's whole file, so the download completed.
        assertEquals(300 * 1024L, File(app.cacheDir, "updates/update-$newVersion.apk").length())
    }

    @Test
    fun withoutPermissionTheDialogOpensTheSettings() {
        // Robolectric keeps the grant of an earlier test.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        openMenu("アップデート確認")
        click(str(R.string.update_download))
        waitForText(str(R.string.update_permission_title))
        click(str(R.string.update_permission_open))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals("package:${app.packageName}", intent.dataString)
    }

    @Test
    fun backDuringTheDownloadKeepsTheDialogClosed() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // While held, the stub's file route stops after its first 16 KiB chunk, keeping the
        // downloading dialog up.
        BackendStub.holdJobs(true)
        openMenu("アップデート確認")
        click(str(R.string.update_download))
        waitForText(str(R.string.update_downloading_title))
        ShadowDialog.getLatestDialog().onBackPressed()
        waitGone(str(R.string.update_downloading_title))
        BackendStub.holdJobs(false)
        // The rest of the file takes a few milliseconds on loopback.
        repeat(10) { Thread.sleep(100); ShadowLooper.idleMainLooper() }
        // The rest of the download may finish after the release, but the ready dialog must not
        // come back.
        assertTrue(compose.onAllNodes(hasText(str(R.string.update_ready_title))).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun currentVersionAnnouncedIsUpToDate() {
        // Announcing the installed version code makes the check report up to date.
        BackendStub.announceVersion(BuildConfig.VERSION_CODE)
        openMenu("アップデート確認")
        waitForText(str(R.string.update_uptodate_title))
    }
}
