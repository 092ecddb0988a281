/*
 * Accepts a server key only when both its algorithm and its canonical wire bytes equal the stored
 * pin. On a mismatch it keeps the first differing key in rejectedCandidate so the caller can
 * report what the server offered.
 */
package app.zenlato.core.ssh

import app.zenlato.core.model.HostKeyPin

import java.security.MessageDigest
import java.security.PublicKey
import java.util.Base64
import java.util.concurrent.atomic.AtomicReference

import net.schmizz.sshj.transport.verification.HostKeyVerifier

class PinnedHostKeyVerifier(
    private val expected: HostKeyPin,
) : HostKeyVerifier {
    private val actual = AtomicReference<HostKeyCandidate?>()

    val rejectedCandidate: HostKeyCandidate? get() = actual.get()

    override fun verify(hostname: String, port: Int, key: PublicKey): Boolean {
        val candidate = hostKeyCandidate(key)
        val expectedWire = runCatching { Base64.getDecoder().decode(expected.canonicalKeyBase64) }
            .getOrElse {
                // An unreadable stored pin never matches.
                return false
            }
        // This Base64 comes from hostKeyCandidate's own encoder, so it decodes without a guard.
        val actualWire = Base64.getDecoder().decode(candidate.canonicalKeyBase64)
        val matches = expected.algorithm == candidate.algorithm &&
            MessageDigest.isEqual(expectedWire, actualWire)
        if (!matches) actual.compareAndSet(null, candidate)
        expectedWire.fill(0)
        actualWire.fill(0)
        return matches
    }

    /**
     * Tells sshj to prefer the pinned key algorithm during key exchange.
     */
    override fun findExistingAlgorithms(hostname: String, port: Int): List<String> =
        listOf(expected.algorithm)
}
