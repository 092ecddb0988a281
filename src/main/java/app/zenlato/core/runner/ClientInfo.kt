package app.zenlato.core.runner

import kotlinx.serialization.Serializable

/**
 * Protocol bounds default to 1, so decoded input may omit them.
 */
@Serializable
data class ClientInfo(
    val platform: String,
    val appVersion: String,
    val buildNumber: String,
    val protocolMin: Int = 1,
    val protocolMax: Int = 1,
)
