/*
 * Holds one serializable turn record: its conversation and request identifiers, engine and model
 * settings, working directory, and time fields stored as plain strings.
 */
package app.zenlato.core.model

import kotlinx.serialization.Serializable

/**
 * Properties with null defaults are optional when decoding, so input missing them still decodes
 * and they become null.
 */
@Serializable
data class Turn(
    val id: String,
    val conversationId: String,
    val requestId: String,
    val retryOfTurnId: String? = null,
    val status: String,
    val engineId: String,
    val modelId: String,
    val reasoningEffort: String? = null,
    val performanceMode: String? = null,
    val workingDirectory: String,
    val providerSessionId: String? = null,
    val createdAt: String,
    val startedAt: String? = null,
    val completedAt: String? = null,
    val updatedAt: String,
)
