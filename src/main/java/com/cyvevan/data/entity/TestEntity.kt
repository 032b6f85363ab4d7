package com.cyvevan.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * createdAt and status are indexed for sorting and filtering by them. Id 0 lets Room assign the
 * key on insert. Building without clientUid draws a new random UUID, while copy() keeps the
 * existing one.
 */
@Entity(tableName = "tests", indices = [Index("createdAt"), Index("status")])
data class TestEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val stimulus: String,
    val finalWord: String?,
    val note: String = "",
    val status: String,
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long?,
    val aiAnalysis: String? = null,
    val aiAnalysisAt: Long? = null,
    val remoteId: String? = null,
    /** Локальная правка ещё не отправлена на сервер (оффлайн). */
    val pendingSync: Boolean = false,
    val folderId: Long? = null,
    /** Если тест получен по общей ссылке — токен источника; иначе null. */
    val sourceShareToken: String? = null,
    /** Человекочитаемое имя источника; null — тест без источника-share. */
    val sourceLabel: String? = null,
    /** Стабильный клиентский id теста. */
    val clientUid: String = UUID.randomUUID().toString(),
    val pendingAnalysisJobId: String? = null,
    val ownerLabel: String? = null,
    @ColumnInfo(name = "is_foreign") val foreign: Boolean = false,
)
