/*
 * Serializable pair of operation and stage strings, nested in BootstrapError's details.
 */
package app.zenlato.core.runner

import kotlinx.serialization.Serializable

@Serializable
data class BootstrapErrorDetails(
    val operation: String,
    val stage: String,
)
