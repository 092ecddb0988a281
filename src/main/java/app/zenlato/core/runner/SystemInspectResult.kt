package app.zenlato.core.runner

import kotlinx.serialization.Serializable

/**
 * What system.inspect reports about the server account the runner runs as.
 */
@Serializable
data class SystemInspectResult(
    val userHome: String,
)
