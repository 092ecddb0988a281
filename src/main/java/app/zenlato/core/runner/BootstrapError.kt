/*
 * Serializable error record holding a code, message, retry flag and nested details.
 */
package app.zenlato.core.runner

import kotlinx.serialization.Serializable

@Serializable
data class BootstrapError(
    val code: String,
    val message: String,
    val retryable: Boolean,
    val details: BootstrapErrorDetails,
)
