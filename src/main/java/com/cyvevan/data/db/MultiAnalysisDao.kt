/*
 * Caches multi-analyses keyed by string id. upsertAll replaces rows whose id already exists,
 * observeAll emits the whole cache newest first whenever it changes, and deleteAll empties it.
 */
package com.cyvevan.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MultiAnalysisDao {
    /**
     * An empty list writes nothing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<MultiAnalysisEntity>)

    @Query("SELECT * FROM multi_analyses ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<MultiAnalysisEntity>>

    @Query("SELECT * FROM multi_analyses WHERE id = :id")
    suspend fun getById(id: String): MultiAnalysisEntity?

    @Query("SELECT id FROM multi_analyses")
    suspend fun allIds(): List<String>

    @Query("DELETE FROM multi_analyses")
    suspend fun deleteAll()
}
