/*
 * Home screen snapshot that HomeViewModel rebuilds whenever the query, scopes, folders or tests
 * change.
 */
package com.cyvevan.ui.home

import com.cyvevan.data.entity.FolderEntity
import com.cyvevan.data.entity.TestEntity

/**
 * The defaults give the empty state shown before data arrives.
 */
data class HomeUiState(
    val sections: List<FolderSection> = emptyList(),
    val folders: List<FolderEntity> = emptyList(),
    val imported: List<TestEntity> = emptyList(),
    val query: String = "",
    val scopes: SearchScopes = SearchScopes(),
)
