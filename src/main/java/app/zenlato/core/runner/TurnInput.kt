package app.zenlato.core.runner

import kotlinx.serialization.Serializable

/** Input for one turn. Attachments are passed as asset ids. */
@Serializable data class TurnInput(
    val text: String,
    val assetIds: List<String> = emptyList(),
)
