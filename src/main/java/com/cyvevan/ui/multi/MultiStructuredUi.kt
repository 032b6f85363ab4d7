/*
 * Turns the stored JSON of a multi-analysis into UI data, names program codes in Russian or
 * English, prices an analysis by test count and checks a balance against that price. It also
 * formats the result as plain text and sends it through the system share sheet. Parsing fills the
 * data classes that the label and share-text helpers then read.
 */
package com.cyvevan.ui.multi

import android.content.Context
import android.content.Intent
import com.cyvevan.R
import com.cyvevan.domain.localeTagFor
import org.json.JSONObject

data class MultiStructuredUi(
    val summary: String,
    val beliefs: List<MultiBeliefUi>,
    val programs: List<MultiProgramUi>,
    val recommendations: List<String>,
)

const val MULTI_MAX_TESTS = 15
const val MULTI_MIN_TESTS = 3

/**
 * Summary, beliefs and programs are required, and any missing key or wrong type throws, so one
 * malformed belief makes the whole result null; only recommendations may be absent, and then they
 * become an empty list.
 */
fun parseMultiStructured(json: String): MultiStructuredUi? =
    try {
        val root = JSONObject(json)
        val summary = root.getString("summary")
        val beliefs = root.getJSONArray("beliefs").let { arr ->
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // The belief's program code is read from the key "program", not "code" as for
                // programs.
                MultiBeliefUi(
                    text = o.getString("text"),
                    evidence = o.getString("evidence"),
                    programCode = o.getString("program"),
                )
            }
        }
        val programs = root.getJSONArray("programs").let { arr ->
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                MultiProgramUi(
                    code = o.getString("code"),
                    description = o.getString("description"),
                    manifestation = o.getString("manifestation"),
                )
            }
        }
        val recommendations = root.optJSONArray("recommendations")?.let { arr ->
            (0 until arr.length()).map { arr.getString(it) }
        }.orEmpty()
        MultiStructuredUi(
            summary = summary,
            beliefs = beliefs,
            programs = programs,
            recommendations = recommendations,
        )
    } catch (e: Exception) {
        null
    }

/** Коды программ и их названия: русское и английское. */
val PROGRAM_NAMES: Map<String, Pair<String, String>> = mapOf(
    "emotional_deprivation" to ("Эмоциональный голод" to "Emotional deprivation"),
    "abandonment" to ("Покинутость" to "Abandonment"),
    "social_isolation" to ("Отверженность" to "Social isolation"),
    "defectiveness" to ("Поломанность" to "Defectiveness"),
    "mistrust_abuse" to ("Использование" to "Mistrust / abuse"),
    "dependence" to ("Беспомощность" to "Dependence"),
    "vulnerability" to ("Пророчество" to "Vulnerability to harm"),
    "enmeshment" to ("Растворение" to "Enmeshment"),
    "failure" to ("Провал" to "Failure"),
    "entitlement" to ("Надменность" to "Entitlement"),
    "insufficient_control" to ("Отсутствие дисциплины" to "Insufficient self-control"),
    "subjugation" to ("Подчинение" to "Subjugation"),
    "self_sacrifice" to ("Самопожертвование" to "Self-sacrifice"),
    "approval_seeking" to ("Поиск признания" to "Approval-seeking"),
    "negativity" to ("Пессимизм" to "Negativity / pessimism"),
    "emotional_inhibition" to ("Эмоциональная ингибиция" to "Emotional inhibition"),
    "unrelenting_standards" to ("Перфекционизм" to "Unrelenting standards"),
    "punitiveness" to ("Инструкции" to "Punitiveness"),
)

fun programDisplayName(code: String, locale: String): String {
    // Unknown codes fall back to the raw code, so "xyz" shows as "xyz" in any language.
    val pair = PROGRAM_NAMES[code] ?: return code
    // Only the exact tag "ru" selects Russian; every other value, including "ru-RU" or "en", gets
    // English.
    return if (locale == "ru") pair.first else pair.second
}

/** Суммарная стоимость мульти-анализа = ⌈n/2⌉. */
fun multiAnalysisCost(testCount: Int): Int = (testCount + 1) / 2

/** Решает, хватает ли баланса. При [unlimited] или [balance] = null всегда true. */
fun hasEnoughBalance(cost: Int, balance: Int?, unlimited: Boolean): Boolean {
    // The unlimited flag is checked before the balance, and an unknown balance counts as enough;
    // for example, cost 3 with balance 2 gives false and balance 3 gives true.
    if (unlimited) return true
    if (balance == null) return true
    return balance >= cost
}

/** The belief's program as a label in [appLanguage]. */
fun MultiBeliefUi.typeLabel(appLanguage: String): String = programDisplayName(programCode, appLanguage)

/** The whole result as plain text (bold marks dropped), for sharing. */
fun MultiStructuredUi.shareText(ctx: Context): String {
    // Only the first configured locale's language is used, mapped through localeTagFor before
    // labels are chosen.
    val lang = localeTagFor(ctx.resources.configuration.locales[0].language)
    // trimEnd drops the final newline, and the "**" removal strips every double asterisk,
    // including any inside the summary or belief text.
    return buildString {
        appendLine(summary)
        appendLine()
        appendLine(ctx.getString(R.string.multi_beliefs))
        beliefs.forEach { appendLine("• ${it.text} (${it.typeLabel(lang)}): ${it.evidence}") }
        appendLine()
        appendLine(ctx.getString(R.string.multi_programs))
        programs.forEach { appendLine("• ${programDisplayName(it.code, lang)}: ${it.description} ${it.manifestation}") }
        // The recommendations heading is written only when there is at least one recommendation.
        if (recommendations.isNotEmpty()) {
            appendLine()
            appendLine(ctx.getString(R.string.multi_recs))
            recommendations.forEach { appendLine("• $it") }
        }
    }.trimEnd().replace("**", "")
}

/** Hands [text] to the system share sheet, titled [title]. */
fun shareText(ctx: Context, title: String, text: String) {
    val send = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, title)
        .putExtra(Intent.EXTRA_TEXT, text)
    // The same title serves as the subject extra and as the chooser heading.
    ctx.startActivity(Intent.createChooser(send, title))
}
