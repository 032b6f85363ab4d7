package com.cyvevan.domain

/**
 * Выводит тег локали из нашего кода языка; любой код вне списка даёт базовый язык `ru`.
 */
fun localeTagFor(language: String): String = when (language) {
    "en" -> "en"
    "ru" -> "ru"
    "tr" -> "tr"
    "es" -> "es"
    "de" -> "de"
    "pt" -> "pt"
    "fr" -> "fr"
    "ja" -> "ja"
    "it" -> "it"
    else -> "ru"
}
