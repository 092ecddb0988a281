package app.zenlato.core.runner

import kotlinx.serialization.Serializable

/**
 * One entry in the trusted signer key store.
 */
@Serializable
data class RunnerTrustedKey(
    val id: String,
    val algorithm: String,
    val environment: String,
    val publicKeyBase64: String
)
