/*
 * Sets up SSH in two steps: fetch the server's host key as a candidate, then open a session with a
 * host key pin and credentials.
 */
package app.zenlato.core.ssh

import app.zenlato.core.model.HostKeyPin
import app.zenlato.core.model.ServerEndpoint

interface SshConnector {
    suspend fun inspectHostKey(endpoint: ServerEndpoint): HostKeyCandidate
    suspend fun connect(
        endpoint: ServerEndpoint,
        hostKeyPin: HostKeyPin,
        authentication: SshAuthentication,
    ): SshSession
}
