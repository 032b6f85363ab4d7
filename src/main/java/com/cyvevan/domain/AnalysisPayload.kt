package com.cyvevan.domain

import com.cyvevan.data.entity.AssociationEntity
import com.cyvevan.data.entity.TestEntity

/**
 * Input for an analysis, assembled from a test and its associations.
 */
data class AnalysisPayload(
    val stimulus: String,
    /** level number -> word texts in position order */
    val levels: Map<Int, List<String>>,
    val finalWord: String,
    val note: String,
    val locale: String,
)

fun buildAnalysisPayload(
    test: TestEntity,
    assocs: List<AssociationEntity>,
    locale: String,
): AnalysisPayload {
    // Level 1 is dropped; levels without entries get no key.
    val levels = assocs
        .filter { it.level != 1 }
        .groupBy { it.level }
        .mapValues { (_, list) -> list.sortedBy { it.position }.map { it.text } }
    // A null final word becomes an empty string.
    return AnalysisPayload(
        stimulus = test.stimulus,
        levels = levels,
        finalWord = test.finalWord ?: "",
        note = test.note,
        locale = locale,
    )
}
