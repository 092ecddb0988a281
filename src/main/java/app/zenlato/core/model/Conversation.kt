/*
 * Immutable, serializable record of one conversation; every field is a String except lastSequence,
 * a Long.
 */
package app.zenlato.core.model

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the serializer, using these property names as the encoded keys.
 */
@Serializable
data class Conversation(
  val id: String,
  val title: String,
  val engineId: String,
  val modelId: String,
  val workingDirectory: String,
  val status: String,
  val lastSequence: Long,
  val createdAt: String,
  val updatedAt: String,
)
