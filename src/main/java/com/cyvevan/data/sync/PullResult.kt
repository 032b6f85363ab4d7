/*
 * Pull response: server time, folders and tests. Shared folders and foreign tests default to empty
 * lists.
 */
package com.cyvevan.data.sync

data class PullResult(
    val serverTime: Long,
    val folders: List<SyncFolder>,
    val tests: List<SyncTest>,
    val sharedFolders: List<SyncSharedFolder> = emptyList(),
    val foreignTests: List<SyncTest> = emptyList(),
)
