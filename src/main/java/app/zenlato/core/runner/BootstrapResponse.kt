/*
 * Outcome of a runner bootstrap: a success flag, plus optional runner version, build, install
 * result or error.
 */
package app.zenlato.core.runner

import kotlinx.serialization.Serializable

@Serializable
data class BootstrapResponse(
    val ok: Boolean,
    val runnerVersion: String? = null,
    val runnerBuild: String? = null,
    val result: BootstrapInstallResult? = null,
    val error: BootstrapError? = null,
)
