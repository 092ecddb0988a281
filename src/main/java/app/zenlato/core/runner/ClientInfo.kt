/*
 * Serializable record of a client's platform, app version, build number and supported protocol
 * range.
 */
package app.zenlato.core.runner

import app.zenlato.core.protocol.PROTOCOL_VERSION
import kotlinx.serialization.Serializable

@Serializable
data class ClientInfo(
    val platform: String,
    val appVersion: String,
    val buildNumber: String,
    val protocolMin: Int = PROTOCOL_VERSION,
    val protocolMax: Int = PROTOCOL_VERSION,
)
