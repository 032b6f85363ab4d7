/*
 * Persists a last-sync timestamp and the last user ID in a private plain preferences file;
 * lastSyncAt reads 0 when it was never set, and reset() erases both.
 */
package com.cyvevan.data

import android.content.Context

class SyncStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("n16ass_sync", Context.MODE_PRIVATE)

    var lastSyncAt: Long
        get() = prefs.getLong(KEY_LAST, 0L)
        set(v) = prefs.edit().putLong(KEY_LAST, v).apply()

    var lastUserId: String?
        get() = prefs.getString(KEY_USER, null)
        set(v) = prefs.edit().putString(KEY_USER, v).apply()

    fun reset() = prefs.edit().clear().apply()

    private companion object {
        const val KEY_LAST = "last_sync_at"
        const val KEY_USER = "last_user_id"
    }
}
