package app.zenlato.core.runner

/**
 * A bundled Runner release that fails verification, with a machine-readable code.
 */
class RunnerReleaseException(
    val code: String,
    message: String,
) : Exception(message)
