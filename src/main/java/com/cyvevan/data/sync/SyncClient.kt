package com.cyvevan.data.sync

/** Канал синхронизации с сервером. Реальная реализация — [HttpSyncClient]. */
interface SyncClient {
    /** Вытянуть изменения пользователя на сервере после [since]. null при ошибке сети/сервера. */
    suspend fun pull(token: String, since: Long): PullResult?

    /** Отправить локальные папки и тесты; вернуть маппинг id и серверное время.
     *  null при ошибке сети/сервера. */
    suspend fun push(token: String, folders: List<SyncFolder>, tests: List<SyncTest>): PushResult?
}
