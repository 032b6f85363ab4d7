/*
 * Serializes sync runs and publishes their progress as a StateFlow of SyncStatus. requestSync
 * debounces bursts, syncNow runs at once, and onLogin first clears another account's data. All
 * three end in runSync, whose mutex makes overlapping runs wait, so one sync executes at a time.
 */
package com.cyvevan.domain

import com.cyvevan.data.SyncStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SyncCoordinator(
    private val scope: CoroutineScope,
    private val sync: suspend () -> SyncOutcome,
    private val debounceMs: Long = 1500,
    private val syncStore: SyncStore? = null,
    private val clearForeignLocal: suspend () -> Unit = {},
) {
    private val _status = MutableStateFlow<SyncStatus>(SyncStatus.Idle)
    val status: StateFlow<SyncStatus> = _status.asStateFlow()

    private var debounceJob: Job? = null
    private val mutex = Mutex()

    // Each call cancels the pending delayed run. With a 1500 ms debounce, calls at 0, 500 and 1000
    // ms trigger a single run at 2500 ms.
    fun requestSync() {
        debounceJob?.cancel()
        debounceJob = scope.launch {
            delay(debounceMs)
            runSync()
        }
    }

    fun syncNow() {
        scope.launch { runSync() }
    }

    fun onLogin(userId: String) {
        scope.launch {
            val last = syncStore?.lastUserId
            if (last != null && last != userId) {
                // another account's local data is on this device — clear it and
                // reset the last sync time
                clearForeignLocal()
                syncStore?.lastSyncAt = 0L
            }
            syncStore?.lastUserId = userId
            runSync()
        }
    }

    // Status becomes Syncing and then reflects the outcome: an Ok with 3 pulled and 2 pushed
    // yields Synced(5), and NotLoggedIn returns to Idle.
    private suspend fun runSync() {
        mutex.withLock {
            _status.value = SyncStatus.Syncing
            val r = sync()
            _status.value = when (r) {
                is SyncOutcome.Ok -> SyncStatus.Synced(r.pulled.toLong() + r.pushed)
                is SyncOutcome.NotLoggedIn -> SyncStatus.Idle
                is SyncOutcome.Error -> SyncStatus.Error(r.reason)
            }
        }
    }
}
