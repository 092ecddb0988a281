/*
 * Carries the outcome of a bootstrap install as a serializable value.
 */
package app.zenlato.core.runner

import kotlinx.serialization.Serializable

/**
 * When decoding, previousAvailable, sha256 and targetPath are required, and any missing nullable
 * flag becomes null.
 */
@Serializable
data class BootstrapInstallResult(
    val installed: Boolean? = null,
    val alreadyInstalled: Boolean? = null,
    val previousAvailable: Boolean,
    val sha256: String,
    val targetPath: String,
    val rolledBack: Boolean? = null,
)
