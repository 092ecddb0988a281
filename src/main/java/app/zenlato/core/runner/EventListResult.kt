/*
 * Serializable result pairing a list of Event objects with a Long sequence value.
 */
package app.zenlato.core.runner

import app.zenlato.core.model.Event
import kotlinx.serialization.Serializable

@Serializable
data class EventListResult(

    val events: List<Event>,

    val nextSequence: Long

)
