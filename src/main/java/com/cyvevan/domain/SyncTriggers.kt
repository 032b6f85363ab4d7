package com.cyvevan.domain

/**
 * Tarmoq tiklanganda yoki ilovaga qaytganda, foydalanuvchi kirgan bo'lsa,
 * sinxronlashni so'raydi.
 */
class SyncTriggers(
    private val isLoggedIn: () -> Boolean,
    private val requestSync: () -> Unit
) {
    /** Tarmoq "tiklandi" hodisasi. Xatolar yutiladi. */
    fun onNetworkAvailable() {
        // Any exception from isLoggedIn or requestSync is discarded and never reaches the caller.
        runCatching {
            if (isLoggedIn()) requestSync()
        }
    }

    /** Ilova old fonga qaytdi. */
    fun onForeground() {
        runCatching {
            if (isLoggedIn()) requestSync()
        }
    }
}
