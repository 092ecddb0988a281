/*
 * Carries a host key's algorithm, canonical Base64 blob and fingerprint; confirmedPin copies all
 * three into a HostKeyPin.
 */
package app.zenlato.core.ssh

import app.zenlato.core.model.HostKeyPin

data class HostKeyCandidate(
    val algorithm: String,
    val canonicalKeyBase64: String,
    val sha256Fingerprint: String,
) {
    fun confirmedPin() = HostKeyPin(algorithm, canonicalKeyBase64, sha256Fingerprint)
}
