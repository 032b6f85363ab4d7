package com.cyvevan.data

/**
 * Havoladan (…/reset/<token>) parol qayta tiklash tokenini oladi.
 * Boshqa/yaroqsiz havoladan null qaytaradi.
 */
fun resetTokenFromUri(raw: String?): String? {
    val trimmed = raw?.trim().orEmpty()
    val marker = "/reset/"
    val idx = trimmed.indexOf(marker)
    if (idx < 0) return null
    // The token ends at the next '/', '?' or '#', so "x/reset/ab?c=1" gives "ab".
    val tail = trimmed.substring(idx + marker.length)
        .substringBefore('/')
        .substringBefore('?')
        .substringBefore('#')
        .trim()
    return tail.takeIf { it.isNotBlank() }
}
