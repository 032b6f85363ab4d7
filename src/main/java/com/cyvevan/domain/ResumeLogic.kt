/*
 * Works out where a test resumes by reading its stored content rather than a saved step marker.
 */
package com.cyvevan.domain

import com.cyvevan.data.entity.AssociationEntity
import com.cyvevan.data.entity.TestEntity

/**
 * 从一份测验的"有内容"状态推断它停在哪个步骤（这是断点恢复的真相来源——
 * 配对完成不是单独一个字段写下来的，而是看树有没有量够）。
 */
fun computeResumePoint(test: TestEntity, associations: List<AssociationEntity>): ResumePoint {
    if (test.status == "done") return ResumePoint.Result

    if (test.stimulus.isBlank()) return ResumePoint.Stimulus

    val byLevel = associations.groupBy { it.level }
    // Levels are checked top-down; the first one with fewer non-blank texts than its size wins,
    // e.g. 16 filled plus 3 at level 8 gives Pairing(8, 3).
    for (wordCount in listOf(16, 8, 4, 2, 1)) {
        val filled = byLevel[wordCount].orEmpty().count { it.text.isNotBlank() }
        if (filled < wordCount) {
            return if (wordCount == 16) ResumePoint.Level16(filled) else ResumePoint.Pairing(wordCount, filled)
        }
    }
    // All levels full counts as finished even if the status is not done.
    return ResumePoint.Result
}
