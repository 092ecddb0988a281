/*
 * Serializable value holding an algorithm, Base64 key text and SHA-256 fingerprint string; as a
 * data class, equality compares all three.
 */
package app.zenlato.core.model

import kotlinx.serialization.Serializable

@Serializable
data class HostKeyPin(
    val algorithm: String,
    val canonicalKeyBase64: String,
    val sha256Fingerprint: String,
)
