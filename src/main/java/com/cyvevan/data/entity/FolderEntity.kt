/*
 * Maps one row of the Room folders table, holding its name, timestamps, a nullable deletedAt, sync
 * and sharing fields, and a client uid.
 */
package com.cyvevan.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * A new instance gets a random clientUid unless one is passed, and copy() keeps the existing
 * value.
 */
@Entity(tableName = "folders")
data class FolderEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long? = null,
    val remoteId: String? = null,
    /** Папка создана/переименована локально, ещё не отправлена на сервер. */
    val pendingSync: Boolean = false,
    /** Стабильный клиентский id папки. */
    val clientUid: String = UUID.randomUUID().toString(),
    val remoteOwnerLabel: String? = null,
    val sharedPermission: String? = null,
    @ColumnInfo(name = "is_foreign") val foreign: Boolean = false,
)
