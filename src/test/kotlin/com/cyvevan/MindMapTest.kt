/*
 * Walks a new mind-map test through the UI from its stimulus to its result, and checks drafts. It
 * covers where a draft reopens, Previous across levels, editing a tapped cell, and the pure resume
 * logic of computeResumePoint. Drafts are seeded through the repository, and stored words are read
 * back grouped by level and position, so each UI step can be matched to the exact word it wrote.
 */
package com.cyvevan

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.cyvevan.data.entity.AssociationEntity
import com.cyvevan.data.entity.TestEntity
import com.cyvevan.domain.ResumePoint
import com.cyvevan.domain.computeResumePoint
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

/** A new test from its stimulus through the mind map to its result, and drafts. */
class MindMapTest : AppTest() {
    /** The mind map's headline for pair [index] of [level]. */
    private fun stage(level: Int, index: Int): String = str(
        R.string.mindmap_stage_pair,
        if (level == 1) str(R.string.mindmap_stage_final) else mapOf(8 to 2, 4 to 3, 2 to 4).getValue(level).toString(),
        level * 2, level, index + 1, level,
    )

    /** Types [word] into the mind map's field and taps Next. */
    private fun answer(word: String) {
        // The screen holds one editable field, so it is found by its set-text action alone.
        compose.onNode(hasSetTextAction()).performTextReplacement(word)
        click(str(R.string.next_or_finish))
    }

    /** A draft with the words "<stimulus> <level>.<i>" on each of [levels], written through the repository. */
    private fun draft(stimulus: String, vararg levels: Int): Long = runBlocking {
        val repo = container.repository
        val id = repo.createDraft(stimulus)
        // Levels are filled in full, so draft("lake", 16) reopens at the first pair of level 8.
        for (level in levels) for (i in 0 until level) repo.saveAssociation(id, level, i, "$stimulus $level.$i")
        id
    }

    /** The stored words of test [id] by level and position. */
    private fun stored(id: Long): Map<Int, Map<Int, List<String>>> = runBlocking { container.repository.getAssociations(id) }
        .groupBy { it.level }.mapValues { (_, l) -> l.groupBy({ it.position }, { it.text }) }

    @Test
    fun newTestRunsFromStimulusToItsResult() {
        click(str(R.string.home_new_test))
        type(str(R.string.stimulus_label), "sea")
        click(str(R.string.stimulus_start))
        // The map holds w1..w16 for level 16, then one word per pair, such as p8.1..p8.8 for level
        // 8; p1.1 becomes the final word.
        val words = mapOf(16 to (1..16).map { "w$it" }) + listOf(8, 4, 2, 1).associateWith { l -> (1..l).map { "p$l.$it" } }
        for ((i, w) in words.getValue(16).withIndex()) {
            waitForText(str(R.string.mindmap_stage_fill, i + 1))
            answer(w)
        }
        for (level in listOf(8, 4, 2, 1)) for ((i, w) in words.getValue(level).withIndex()) {
            // For level 8, pair 0, stage formats the headline with "2", 16, 8, 1 and 8.
            waitForText(stage(level, i))
            answer(w)
        }
        waitForText(str(R.string.result_final_label))
        waitForText("p1.1")
        val id = runBlocking { container.repository.observeDone().first() }.single().id
        // Each position must hold exactly one stored word; a duplicate save would show up as a
        // list of two.
        assertEquals(words.mapValues { (_, l) -> l.withIndex().associate { (i, w) -> i to listOf(w) } }, stored(id))
    }

    @Test
    fun draftLeftAfterFiveWordsReopensAtTheSixth() {
        click(str(R.string.home_new_test))
        type(str(R.string.stimulus_label), "tree")
        click(str(R.string.stimulus_start))
        for (i in 1..5) {
            waitForText(str(R.string.mindmap_stage_fill, i))
            answer("w$i")
        }
        waitForText(str(R.string.mindmap_stage_fill, 6))
        // Leaving with ← and reopening the draft from Home must resume at the sixth word, with the
        // fifth already shown.
        click("←")
        click("tree")
        waitForText(str(R.string.mindmap_first_level_hint, 6))
        waitForText("w5")
    }

    @Test
    fun blankStimulusStartsNothing() {
        click(str(R.string.home_new_test))
        type(str(R.string.stimulus_label), "   ")
        click(str(R.string.stimulus_start))
        repeat(5) {
            // A few rounds of sleeping and idling give any started work time to finish before the
            // check that no draft was made and the stimulus screen stayed.
            Thread.sleep(100)
            ShadowLooper.idleMainLooper()
        }
        assertTrue(runBlocking { container.repository.observeDrafts().first() }.isEmpty())
        waitForText(str(R.string.stimulus_start))
    }

    @Test
    fun previousAcrossLevelsAndTappedCellEditTheRightWord() {
        val id = draft("lake", 16)
        click("lake")
        waitForText(stage(8, 0))
        // Previous from level 8's first pair returns to the last level-16 word, position 15.
        click(str(R.string.previous))
        waitForText(str(R.string.mindmap_stage_fill, 16))
        compose.onNode(hasSetTextAction()).assert(hasText("lake 16.15"))
        answer("deep")
        waitForText(stage(8, 0))
        // Tapping a level-16 cell opens that position for editing: "lake 16.2" is position 2, with
        // headline 3.
        waitForText("lake 16.2").performScrollTo().performClick()
        waitForText(str(R.string.mindmap_stage_fill, 3))
        answer("shore")
        waitForText(str(R.string.mindmap_stage_fill, 4))
        val level16 = stored(id).getValue(16)
        assertEquals(listOf("deep"), level16[15])
        assertEquals(listOf("shore"), level16[2])
        // Next after position 2 moved on to position 3 without writing, so it keeps "lake 16.3".
        assertEquals(listOf("lake 16.3"), level16[3])
    }

    @Test
    fun resumePointAndLevelSteps() {
        val t = TestEntity(stimulus = "s", finalWord = null, status = "draft", createdAt = 0, updatedAt = 0, deletedAt = null)
        fun words(level: Int, n: Int, text: String = "w") =
            (0 until n).map { AssociationEntity(testId = 1, level = level, position = it, text = text) }
        val upTo2 = words(16, 16) + words(8, 8) + words(4, 4) + words(2, 2)
        assertEquals(ResumePoint.Result, computeResumePoint(t.copy(status = "done"), emptyList()))
        assertEquals(ResumePoint.Level16(0), computeResumePoint(t, emptyList()))
        // With level 16 full and 3 of the 8 words filled, the draft resumes at position 3 of level
        // 8.
        assertEquals(ResumePoint.Pairing(8, 3), computeResumePoint(t, words(16, 16) + words(8, 3)))
        // Blank words do not count as filled.
        assertEquals(ResumePoint.Pairing(4, 0), computeResumePoint(t, words(16, 16) + words(8, 8) + words(4, 4, " ")))
        // With levels 16 to 2 full, the draft resumes at the single level-1 word; adding that word
        // completes it.
        assertEquals(ResumePoint.Pairing(1, 0), computeResumePoint(t, upTo2))
        assertEquals(ResumePoint.Result, computeResumePoint(t, upTo2 + words(1, 1)))

        // Previous from the first pair of level 2 opens the last of level 4; Next there goes on to level 2.
        val id = draft("hill", 16, 8, 4)
        click("hill")
        waitForText(stage(2, 0))
        click(str(R.string.previous))
        waitForText(stage(4, 3))
        compose.onNode(hasSetTextAction()).assert(hasText("hill 4.3"))
        answer("top")
        waitForText(stage(2, 0))
        assertEquals(listOf("top"), stored(id).getValue(4)[3])
    }
}
