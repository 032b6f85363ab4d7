/*
 * Maps one row of the Room associations table: a word tied to a test by testId, with a level and a
 * position.
 */
package com.cyvevan.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room generate the key on insert.
 */
@Entity(tableName = "associations", indices = [Index("testId")])
data class AssociationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val testId: Long,
    val level: Int,
    @ColumnInfo(name = "cardIndex") val position: Int,
    @ColumnInfo(name = "word") val text: String,
)
