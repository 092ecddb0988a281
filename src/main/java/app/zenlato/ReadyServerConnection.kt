/*
 * Bundles an open SSH session with the runner client, installation result and system inspection
 * that go with it.
 */
package app.zenlato

import app.zenlato.core.runner.RunnerClient
import app.zenlato.core.runner.RunnerInstallationResult
import app.zenlato.core.runner.SystemInspectResult
import app.zenlato.core.ssh.SshSession
import java.io.IOException

data class ReadyServerConnection(
    val session: SshSession,
    val client: RunnerClient,
    val installation: RunnerInstallationResult,
    val system: SystemInspectResult,
) : AutoCloseable {
    /**
     * Closing only closes the SSH session; the client is not closed here, and an IOException from
     * the session passes to the caller.
     */
    @Throws(IOException::class)
    override fun close() {
        session.close()
    }
}
