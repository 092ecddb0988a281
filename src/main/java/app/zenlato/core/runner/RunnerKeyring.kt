/*
 * Declares the serializable keyring shape: a format version plus the trusted signing keys.
 */
package app.zenlato.core.runner

import kotlinx.serialization.Serializable

@Serializable
data class RunnerKeyring(val formatVersion: Int, val keys: List<RunnerTrustedKey>)
