package com.cyvevan.domain

/**
 * Метаданные обновления из JSON-манифеста. [versionCode] сравнивается с
 * текущим как целое число; [versionName] — строка версии.
 */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val notes: String,
)
