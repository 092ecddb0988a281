package app.zenlato

/**
 * Private, so only code in this file can use it.
 */
private enum class DownloadOutcome {
    COMPLETE,
    RESTART_REQUIRED,
}
