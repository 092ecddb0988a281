/*
 * Serializable verify request carrying only the test id to check.
 */
package app.zenlato.core.runner

import kotlinx.serialization.Serializable

@Serializable
data class BackgroundTestVerifyParams(
    val testId: String,
)
