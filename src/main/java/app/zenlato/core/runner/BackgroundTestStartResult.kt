/*
 * Serializable start result: test id, verify delay in milliseconds, expiry.
 */
package app.zenlato.core.runner

import kotlinx.serialization.Serializable

@Serializable
data class BackgroundTestStartResult(
    val testId: String,
    val verifyAfterMs: Int,
    val expiresAt: String,
)
