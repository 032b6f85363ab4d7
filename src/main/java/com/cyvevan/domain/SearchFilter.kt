package com.cyvevan.domain

import com.cyvevan.data.entity.TestEntity
import com.cyvevan.ui.home.SearchScopes

/**
 * Test yozuvlarini so'rov + qidiruv sohalari + sana oralig'i bo'yicha filtrlaydi.
 * assocByTest — testId → o'sha testning barcha assotsiatsiya/javob matnlari.
 */
fun filterTests(
    tests: List<TestEntity>,
    assocByTest: Map<Long, List<String>>,
    query: String,
    scopes: SearchScopes,
    range: DateRange
): List<TestEntity> {
    // Trimmed, so a query of only spaces counts as empty and matches everything.
    val q = query.trim()
    return tests.filter { t ->
        matchesDate(t.createdAt, range) && matchesText(t, assocByTest, q, scopes)
    }
}

private fun matchesDate(createdAt: Long, range: DateRange): Boolean {
    // Both bounds are inclusive: createdAt equal to fromEpochMs passes.
    if (range.fromEpochMs != null && createdAt < range.fromEpochMs) return false
    // toEpochMs qiymatiga teng bo'lsa ham kiradi.
    if (range.toEpochMs != null && createdAt > range.toEpochMs) return false
    return true
}

/** Bo'sh so'rov — hammasi mos. Aks holda tanlangan sohalardan kamida bittasida mos bo'lishi kerak. */
private fun matchesText(
    t: TestEntity,
    assocByTest: Map<Long, List<String>>,
    q: String,
    scopes: SearchScopes
): Boolean {
    if (q.isEmpty()) return true
    // A null finalWord or a missing assocByTest entry never matches, and with no scope selected a
    // non-empty query matches nothing.
    return (scopes.stimulus && t.stimulus.contains(q, ignoreCase = true)) ||
        (scopes.result && t.finalWord?.contains(q, ignoreCase = true) == true) ||
        (scopes.associations && assocByTest[t.id]?.any { it.contains(q, ignoreCase = true) } == true)
}
