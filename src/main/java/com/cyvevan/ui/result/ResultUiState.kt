/*
 * Result screen state: an optional test plus its associations grouped by level, both empty by
 * default.
 */
package com.cyvevan.ui.result

import com.cyvevan.data.entity.AssociationEntity
import com.cyvevan.data.entity.TestEntity

data class ResultUiState(
    val test: TestEntity? = null,
    val byLevel: Map<Int, List<AssociationEntity>> = emptyMap()
)
