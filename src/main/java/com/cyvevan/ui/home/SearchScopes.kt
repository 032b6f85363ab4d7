/*
 * Chooses which fields a non-blank home search covers; by default all of them are searched.
 */
package com.cyvevan.ui.home

data class SearchScopes(
    val stimulus: Boolean = true,
    val result: Boolean = true,
    val associations: Boolean = true,
)
