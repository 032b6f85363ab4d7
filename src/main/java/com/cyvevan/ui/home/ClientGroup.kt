package com.cyvevan.ui.home

import com.cyvevan.data.entity.TestEntity

/** A client: its id, optional display label and its tests. */
data class ClientGroup(val clientId: String, val label: String?, val tests: List<TestEntity>)
