package app.zenlato

/**
 * How a download attempt ended: the package is complete, or the part file must start over.
 */
internal enum class DownloadOutcome {
    COMPLETE,
    RESTART_REQUIRED,
}
