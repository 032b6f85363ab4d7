/*
 * Coordinator state; Synced carries the pulled plus pushed count of the last run.
 */
package com.cyvevan.domain

sealed class SyncStatus {
    object Idle : SyncStatus()
    object Syncing : SyncStatus()
    data class Synced(val at: Long) : SyncStatus()
    data class Error(val reason: String) : SyncStatus()
}
