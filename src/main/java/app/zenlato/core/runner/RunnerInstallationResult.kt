/*
 * The outcome of ensureReady: the final handshake, whether an artifact was installed, and the
 * background strategy found.
 */
package app.zenlato.core.runner

data class RunnerInstallationResult(
    val handshake: HandshakeResult,
    val installedOrUpdated: Boolean,
    val backgroundExecutionStrategy: String?,
)
