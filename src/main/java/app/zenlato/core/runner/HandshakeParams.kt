/*
 * Serializable wrapper holding one ClientInfo, encoded under the property name client.
 */
package app.zenlato.core.runner

import kotlinx.serialization.Serializable

@Serializable
data class HandshakeParams(
    val client: ClientInfo
)
