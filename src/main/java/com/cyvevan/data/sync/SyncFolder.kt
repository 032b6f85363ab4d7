package com.cyvevan.data.sync

/** Папка тестов — общий контракт синхронизации. */
data class SyncFolder(
    val id: String?,          // серверный id (null, если ещё не присвоен)
    val clientRef: String?,   // id, заданный на клиенте
    val name: String,
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long?      // null = не удалена
)
