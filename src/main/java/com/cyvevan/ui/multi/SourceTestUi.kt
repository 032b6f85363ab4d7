/*
 * Pairs a test's brief UI data with an optional local id.
 */
package com.cyvevan.ui.multi

import com.cyvevan.data.TestBriefUi

data class SourceTestUi(val brief: TestBriefUi, val localId: Long?)
