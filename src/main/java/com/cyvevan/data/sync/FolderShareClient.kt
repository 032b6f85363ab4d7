package com.cyvevan.data.sync

import org.json.JSONObject

/**
 * The folder-management REST surface: share a folder to get a link, join by token, leave a folder.
 */
interface FolderShareClient {
    /** Owner shares `folderId`; returns the share URL, or null on failure. */
    suspend fun shareFolder(bearer: String, folderId: String, permission: String): String?

    /** Joins the folder behind `token`; returns the server `folderId`, or null on failure. */
    suspend fun joinFolder(bearer: String, token: String): String?

    /** Leaves `folderId`; true when the server answers `ok`. */
    suspend fun leaveFolder(bearer: String, folderId: String): Boolean
}

/** Extracts `folderId` from an `ok` join response, or null. Pure, no network. */
fun parseJoinFolderId(body: String?): String? =
    try {
        // A null or non-JSON body ends in the catch, so callers get null rather than an exception.
        val json = JSONObject(body ?: "")
        // A blank or missing folderId counts as failure even when ok is true.
        if (json.optBoolean("ok", false)) json.optString("folderId", "").ifBlank { null } else null
    } catch (_: Exception) {
        null
    }

/** Reads the `ok` flag of a leave response; false when missing or unparsable. */
fun parseLeaveOk(body: String?): Boolean =
    try {
        JSONObject(body ?: "").optBoolean("ok", false)
    } catch (_: Exception) {
        false
    }

/** Extracts `url` from an `ok` share response, or null. */
fun parseFolderShareUrl(body: String?): String? =
    try {
        val json = JSONObject(body ?: "")
        if (json.optBoolean("ok", false)) json.optString("url", "").ifBlank { null } else null
    } catch (_: Exception) {
        null
    }

/** Takes the token segment after `/f/` in a share link, dropping any path, query or fragment. */
fun folderTokenFromUri(raw: String?): String? {
    // A null link becomes text without "/f/" and returns null.
    val text = raw?.trim() ?: ""
    val index = text.indexOf("/f/")
    if (index < 0) return null
    // Cuts at the first '/', '?' or '#' after "/f/", so "/f/abc/x?y=1#z" yields "abc"; only the
    // first "/f/" is used.
    return text.substring(index + "/f/".length)
        .substringBefore('/')
        .substringBefore('?')
        .substringBefore('#')
        .trim()
        .ifBlank { null }
}
