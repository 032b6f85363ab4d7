package com.cyvevan.data.sync

/** One test with its associations, as exchanged during sync. */
data class SyncTest(
    val id: String?,
    val clientRef: String?,
    val stimulus: String,
    val status: String,
    val finalWord: String?,
    val note: String,
    val aiAnalysis: String?,
    val aiAnalysisAt: Long?,
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long?,
    val folderId: String?,
    val sourceShareToken: String?,
    val sourceLabel: String?,
    val associations: List<SyncAssoc>,
    val ownerLabel: String? = null,
    val foreign: Boolean = false,
)
