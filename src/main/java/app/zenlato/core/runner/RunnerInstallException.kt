/*
 * An install failure carrying a machine-readable code and the install stage where it happened.
 */
package app.zenlato.core.runner

class RunnerInstallException(
    val code: String,
    val stage: String,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
