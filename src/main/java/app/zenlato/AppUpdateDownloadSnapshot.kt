/*
 * Models an update download as idle, running with progress and status, completed with its file, or
 * failed with a message; each non-idle case carries the expected SHA-256.
 */
package app.zenlato

import java.io.File

sealed interface AppUpdateDownloadSnapshot {
    data object Idle : AppUpdateDownloadSnapshot
    data class Running(
        val sha256: String,
        val progress: Float,
        val status: String,
    ) : AppUpdateDownloadSnapshot
    data class Completed(
        val sha256: String,
        val file: File,
    ) : AppUpdateDownloadSnapshot
    data class Failed(
        val sha256: String,
        val message: String,
    ) : AppUpdateDownloadSnapshot
}
