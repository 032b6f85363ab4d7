package com.cyvevan.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Locally cached multi-analysis. */
@Entity(tableName = "multi_analyses")
data class MultiAnalysisEntity(
    @PrimaryKey val id: String,
    val structuredJson: String,
    val programsCsv: String,
    val testCount: Int,
    val createdAt: Long,
    val testsJson: String = "[]",
)
