/*
 * Stores the word associations of a test, linked to it by testId and always returned in cardIndex
 * order, either once or as a Flow that emits again when the table changes.
 */
package com.cyvevan.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.cyvevan.data.entity.AssociationEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface AssociationDao {
    /**
     * REPLACE deletes any row with a conflicting key before inserting, and the insert's row id is
     * returned.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(association: AssociationEntity): Long

    @Query("SELECT * FROM associations WHERE testId = :testId ORDER BY cardIndex")
    fun observeForTest(testId: Long): Flow<List<AssociationEntity>>

    @Query("SELECT * FROM associations WHERE testId = :testId ORDER BY cardIndex")
    suspend fun getForTest(testId: Long): List<AssociationEntity>

    @Query("DELETE FROM associations WHERE testId = :testId")
    suspend fun deleteForTest(testId: Long)
}
