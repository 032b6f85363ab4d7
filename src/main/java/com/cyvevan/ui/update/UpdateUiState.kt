/*
 * Models each stage of the update prompt as one sealed state, from checking through download
 * progress to a ready file, permission request or error.
 */
package com.cyvevan.ui.update

import com.cyvevan.domain.UpdateInfo
import java.io.File

/**
 * 自动更新提示的统一状态机。
 */
sealed class UpdateUiState {
    object Idle : UpdateUiState()
    object Checking : UpdateUiState()
    object UpToDate : UpdateUiState()
    data class Available(val info: UpdateInfo) : UpdateUiState()
    data class Downloading(
        val info: UpdateInfo,
        val downloaded: Long = 0L,
        val total: Long = -1L,
    ) : UpdateUiState() {
        /**
         * Any total of zero or less counts as unknown and yields 0; 30 of 120 gives 0.25, clamped
         * to 1 on overshoot.
         */
        val progressFraction: Float
            get() = if (total > 0) (downloaded.toFloat() / total).coerceIn(0f, 1f) else 0f
        val hasKnownTotal: Boolean get() = total > 0
    }
    data class Ready(val info: UpdateInfo, val file: File) : UpdateUiState()
    object NeedPermission : UpdateUiState()
    data class Error(val message: String) : UpdateUiState()
}
