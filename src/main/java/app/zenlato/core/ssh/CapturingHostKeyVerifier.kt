/*
 * Records the first host key a server presents and rejects every connection, so the handshake
 * stops and a caller can read candidate to show that key for confirmation.
 */
package app.zenlato.core.ssh

import java.security.PublicKey
import java.util.concurrent.atomic.AtomicReference

import net.schmizz.sshj.transport.verification.HostKeyVerifier

class CapturingHostKeyVerifier : HostKeyVerifier {
    private val captured = AtomicReference<HostKeyCandidate?>()

    val candidate: HostKeyCandidate? get() = captured.get()

    override fun verify(hostname: String, port: Int, key: PublicKey): Boolean {
        // Keep only the first key offered; the connection is always rejected.
        captured.compareAndSet(null, hostKeyCandidate(key))
        return false
    }

    override fun findExistingAlgorithms(hostname: String, port: Int): List<String> = emptyList()
}
