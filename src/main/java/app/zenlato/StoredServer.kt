/*
 * One saved server: its endpoint, host-key pin, authentication kind and creation time.
 */
package app.zenlato

import app.zenlato.core.model.HostKeyPin
import app.zenlato.core.model.ServerEndpoint

data class StoredServer(
    val endpoint: ServerEndpoint,
    val authenticationKind: String,
    val hostKeyPin: HostKeyPin,
    val createdAt: Long,
)
