/*
 * Checks that every constant in the R class equals the id listed in target/R.txt, and that
 * public.xml pins exactly as many entries as R declares.
 */
package com.cyvevan

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test

/** Plain JUnit: every constant of the hand-written R equals the id aapt assigned (target/R.txt). */
class FixedIdsTest {
    @Test
    fun handWrittenRMatchesAapt() {
        // Each int row of R.txt splits into type, class, name and value. Rows are keyed
        // "class.name", and Integer.decode parses the hex value.
        val symbols = File("target/R.txt").readLines()
            .map { it.split(' ') }
            .filter { it[0] == "int" }
            .associate { "${it[1]}.${it[2]}" to Integer.decode(it[3]) }
        var checked = 0
        for (inner in R::class.java.declaredClasses) {
            for (f in inner.declaredFields) {
                val key = "${inner.simpleName}.${f.name}"
                assertEquals(key, symbols[key], f.getInt(null))
                checked++
            }
        }
        // Splitting on "<public " gives one more piece than there are entries, hence the minus
        // one.
        val pinned = File("src/main/res/values/public.xml").readText().split("<public ").size - 1
        assertEquals(pinned, checked)
    }
}
