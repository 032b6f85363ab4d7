/*
 * Callers branch on the type of the result: Available carries the parsed manifest, and Error
 * carries the failure text.
 */
package com.cyvevan.domain

/** Итог [UpdateChecker.check]: версия актуальна, есть обновление или ошибка проверки. */
sealed class UpdateResult {
    object UpToDate : UpdateResult()

    data class Available(val info: UpdateInfo) : UpdateResult()

    /** Проверка не удалась (сеть/разбор). */
    data class Error(val message: String) : UpdateResult()
}
