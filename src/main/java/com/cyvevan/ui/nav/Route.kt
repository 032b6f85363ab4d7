/*
 * Defines navigation destinations as a sealed hierarchy. Screens without arguments are objects
 * with fixed paths. Screens with arguments are data classes that build a concrete path from their
 * arguments, and each has a companion pattern whose braced placeholders sit where those arguments
 * appear.
 */
package com.cyvevan.ui.nav

/** Все экраны навигации с тайпованными маршрутами. */
sealed class Route(val path: String) {
    object Login : Route("login")
    object Register : Route("register")
    object Home : Route("home")
    object Stimulus : Route("stimulus")
    object Trash : Route("trash")
    object Account : Route("account")
    object About : Route("about")

    /** Список мульти-анализов. Опционально со стартовым выбором testId'ов. */
    data class MultiList(val startIds: List<Long>? = null) : Route(
        "$base?start=${(startIds ?: emptyList()).joinToString(",")}",
    ) {
        companion object {
            const val base = "multi"
            const val pattern = "$base?start={start}"
        }
    }

    /**
     * Shares the "multi" prefix with MultiList but puts the id in a path segment instead of a
     * query, so id "a1" gives "multi/a1".
     */
    data class MultiResult(val id: String) : Route("multi/$id") {
        companion object {
            const val pattern = "multi/{id}"
        }
    }

    /** Экран mind-map для конкретного теста. */
    data class MindMap(val testId: Long) : Route("mindmap/$testId") {
        companion object {
            const val pattern = "mindmap/{testId}"
        }
    }

    data class Result(val testId: Long) : Route("result/$testId") {
        companion object {
            const val pattern = "result/{testId}"
        }
    }
}
