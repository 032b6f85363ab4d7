/*
 * Holds per-device UI and workflow settings in a private, unencrypted SharedPreferences file. Each
 * property reads and writes its own key directly, with no cache. Writes use apply(), so they reach
 * memory at once and disk asynchronously, and a read right after a set sees the new value. Flags
 * default to false and nullable strings to null when they were never set.
 */
package com.cyvevan.data

import android.content.Context

class SettingsStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("n16ass_settings", Context.MODE_PRIVATE)

    /**
     * Stays false until it is explicitly granted, including on a fresh install.
     */
    var aiConsentGranted: Boolean
        get() = prefs.getBoolean(KEY_AI_CONSENT, false)
        set(value) = prefs.edit().putBoolean(KEY_AI_CONSENT, value).apply()

    // マルチ機能の紹介を表示済みかどうかのフラグ
    var multiIntroSeen: Boolean
        get() = prefs.getBoolean(KEY_MULTI_INTRO_SEEN, false)
        set(value) = prefs.edit().putBoolean(KEY_MULTI_INTRO_SEEN, value).apply()

    /**
     * Reads an empty set when nothing was stored, and writing an empty set stores it instead of
     * removing the key.
     */
    var collapsedFolders: Set<String>
        get() = prefs.getStringSet(KEY_COLLAPSED_FOLDERS, emptySet()) ?: emptySet()
        set(value) = prefs.edit().putStringSet(KEY_COLLAPSED_FOLDERS, value.toSet()).apply()

    // 保留中のマルチジョブID（null = なし）
    var pendingMultiJobId: String?
        get() = prefs.getString(KEY_PENDING_MULTI_JOB_ID, null)
        set(value) = prefs.edit().apply {
            // Null removes the key, so the getter goes back to returning null instead of keeping a
            // stale ID; the same holds for the setters below.
            if (value == null) remove(KEY_PENDING_MULTI_JOB_ID) else putString(KEY_PENDING_MULTI_JOB_ID, value)
        }.apply()

    // 失敗したマルチジョブID（null = なし）
    var failedMultiJobId: String?
        get() = prefs.getString(KEY_FAILED_MULTI_JOB_ID, null)
        set(value) = prefs.edit().apply {
            if (value == null) remove(KEY_FAILED_MULTI_JOB_ID) else putString(KEY_FAILED_MULTI_JOB_ID, value)
        }.apply()

    // 分析の言語（null = 未設定）
    var analysisLocale: String?
        get() = prefs.getString(KEY_ANALYSIS_LOCALE, null)
        set(value) = prefs.edit().apply {
            if (value == null) remove(KEY_ANALYSIS_LOCALE) else putString(KEY_ANALYSIS_LOCALE, value)
        }.apply()

    // 保留中のフォルダ token（null = なし）
    var pendingFolderToken: String?
        get() = prefs.getString(KEY_PENDING_FOLDER_TOKEN, null)
        set(value) = prefs.edit().apply {
            if (value == null) remove(KEY_PENDING_FOLDER_TOKEN) else putString(KEY_PENDING_FOLDER_TOKEN, value)
        }.apply()

    private companion object {
        const val KEY_AI_CONSENT = "ai_consent_granted"
        const val KEY_MULTI_INTRO_SEEN = "multi_intro_seen"
        const val KEY_COLLAPSED_FOLDERS = "collapsed_folders"
        const val KEY_PENDING_MULTI_JOB_ID = "pending_multi_job_id"
        const val KEY_FAILED_MULTI_JOB_ID = "failed_multi_job_id"
        const val KEY_ANALYSIS_LOCALE = "analysis_locale"
        const val KEY_PENDING_FOLDER_TOKEN = "pending_folder_token"
    }
}
