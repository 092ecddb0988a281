/*
 * Holds one server's connection details as a serializable value and rejects blank fields or an
 * out-of-range port when constructed.
 */
package app.zenlato.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ServerEndpoint(
    val id: String,
    val displayName: String,
    val host: String,
    val port: Int = 22,
    val username: String,
) {
    init {
        require(id.isNotBlank()) { "server id is required" }
        require(displayName.isNotBlank()) { "server display name is required" }
        require(host.isNotBlank()) { "server host is required" }
        // A port of 0 or 65536 makes require throw IllegalArgumentException, while the default 22
        // passes.
        require(port in 1..65535) { "server port is invalid" }
        require(username.isNotBlank()) { "server username is required" }
    }
}
