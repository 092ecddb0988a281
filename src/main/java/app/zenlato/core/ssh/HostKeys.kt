/*
 * Turns a public key into a HostKeyCandidate by serializing it to SSH wire form with sshj's
 * buffer, keeping that blob as Base64 and its SHA-256 digest as unpadded Base64 after "SHA256:".
 */
package app.zenlato.core.ssh

import java.security.MessageDigest
import java.security.PublicKey
import java.util.Base64

import net.schmizz.sshj.common.Buffer
import net.schmizz.sshj.common.KeyType

fun hostKeyCandidate(key: PublicKey): HostKeyCandidate {
    // compactData returns only the bytes written, without spare buffer capacity.
    val canonical = Buffer.PlainBuffer().putPublicKey(key).compactData
    val canonicalBase64 = Base64.getEncoder().encodeToString(canonical)
    val rawSha256 = MessageDigest.getInstance("SHA-256").digest(canonical)
    return HostKeyCandidate(
        algorithm = KeyType.fromKey(key).toString(),
        canonicalKeyBase64 = canonicalBase64,
        sha256Fingerprint = "SHA256:${Base64.getEncoder().withoutPadding().encodeToString(rawSha256)}",
    )
}
