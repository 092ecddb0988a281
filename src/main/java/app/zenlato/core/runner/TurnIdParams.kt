/*
 * Serializable parameter object that carries only one turn identifier string, with no validation.
 */
package app.zenlato.core.runner

import kotlinx.serialization.Serializable

@Serializable data class TurnIdParams(val turnId: String)
