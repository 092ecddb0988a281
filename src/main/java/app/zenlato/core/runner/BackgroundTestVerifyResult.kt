/*
 * Serializable verify result: test id, background readiness flag, verification time and strategy
 * name.
 */
package app.zenlato.core.runner

import kotlinx.serialization.Serializable

@Serializable
data class BackgroundTestVerifyResult(
    val testId: String,
    val backgroundExecutionReady: Boolean,
    val verifiedAt: String,
    val backgroundExecutionStrategy: String,
)
