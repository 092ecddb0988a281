/*
 * A timeline entry holding one message's text, role, state flags and assets.
 */
package app.zenlato

import app.zenlato.core.model.Asset

/**
 * Callers may omit authoritative and assets, which default to false and an empty list.
 */
data class TimelineMessage(
    override val key: String,
    override val turnId: String?,
    val messageId: String,
    val role: String,
    val text: String,
    val markdown: Boolean,
    val streaming: Boolean,
    val incomplete: Boolean,
    val authoritative: Boolean = false,
    val assets: List<Asset> = emptyList(),
) : TimelineItem
