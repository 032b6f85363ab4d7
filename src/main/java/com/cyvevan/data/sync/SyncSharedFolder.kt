package com.cyvevan.data.sync

/**
 * 동기화 pull 응답의 공유폴더 항목.
 */
data class SyncSharedFolder(
    val id: String,
    val name: String,
    val ownerLabel: String,
    val permission: String,
    val joinedAt: Long,
    val updatedAt: Long,
    val deletedAt: Long?
)
