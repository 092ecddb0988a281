/*
 * Serializable holder of version and build strings, integer protocol bounds with a selected
 * protocol, a platform, a readiness flag and a time string.
 */
package app.zenlato.core.runner

import kotlinx.serialization.Serializable

@Serializable
data class HandshakeResult(
    val runnerVersion: String,
    val runnerBuild: String,
    val protocolMin: Int,
    val protocolMax: Int,
    val selectedProtocol: Int,
    val platform: String,
    val backgroundExecutionReady: Boolean,
    val serverTime: String,
)
