package com.cyvevan.domain

import com.cyvevan.data.entity.FolderEntity

/**
 * Resolve a local folder id to its server ULID.
 * Returns null when localId is null, when no folder has that id, and when the
 * folder has no remoteId.
 */
fun folderRemoteIdFor(localId: Long?, folders: List<FolderEntity>): String? =
    localId?.let { id -> folders.find { it.id == id }?.remoteId }

/**
 * Resolve a server ULID to a local folder id.
 * Returns null both when ulid is null and when the server ULID isn't found
 * locally.
 */
fun localFolderIdFor(ulid: String?, folders: List<FolderEntity>): Long? =
    ulid?.let { u -> folders.find { f -> f.remoteId == u }?.id }
