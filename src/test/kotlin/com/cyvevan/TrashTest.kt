/*
 * Checks the trash screen: rows are soft-deleted straight through the repository, the UI restores
 * or permanently deletes them, and the repository is read back to confirm status and deletedAt.
 */
package com.cyvevan

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

/** Home menu → Trash, restore and delete forever. */
class TrashTest : AppTest() {
    private fun test(id: Long) = runBlocking { container.repository.getTest(id) }

    private fun trash(id: Long) = runBlocking { container.repository.softDelete(id) }

    @Test
    fun restoreBringsBackADoneTestAndADraft() {
        val done = doneTest("sun")
        val draft = runBlocking {
            // A draft with one saved association checks that restoring keeps it a draft rather
            // than turning it done.
            container.repository.createDraft("moon").also { container.repository.saveAssociation(it, 16, 0, "night") }
        }
        trash(done)
        openMenu("ゴミ箱")
        waitForText("sun")
        click(str(R.string.trash_restore))
        waitForText(str(R.string.trash_empty))
        assertEquals("done", test(done)!!.status)
        assertNull(test(done)!!.deletedAt)

        // The trash screen is still open, so its list must pick up this newly trashed row.
        trash(draft)
        waitForText("moon")
        click(str(R.string.trash_restore))
        waitForText(str(R.string.trash_empty))
        assertEquals("draft", test(draft)!!.status)
        assertNull(test(draft)!!.deletedAt)
    }

    @Test
    fun deleteForeverAsksFirst() {
        val id = doneTest("rain")
        trash(id)
        openMenu("ゴミ箱")
        click(str(R.string.trash_delete_forever))
        waitForText(str(R.string.trash_dialog_text))
        // The row must survive while the confirm dialog is only showing.
        assertNotNull(test(id))
        click(str(R.string.trash_dialog_confirm))
        waitForText(str(R.string.trash_empty))
        assertNull(test(id))
    }
}
