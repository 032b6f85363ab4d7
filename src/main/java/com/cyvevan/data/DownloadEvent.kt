/*
 * Sealed set of outcomes a download reports: byte progress, the finished file, or a failure
 * reason.
 */
package com.cyvevan.data

import java.io.File

sealed class DownloadEvent {
    data class Progress(val downloaded: Long, val total: Long) : DownloadEvent()
    data class Completed(val file: File) : DownloadEvent()
    data class Failed(val reason: String) : DownloadEvent()
}
