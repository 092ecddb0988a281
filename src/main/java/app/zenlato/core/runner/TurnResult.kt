/*
 * Serializable wrapper that holds exactly one Turn model as a turn's result.
 */
package app.zenlato.core.runner

import app.zenlato.core.model.Turn
import kotlinx.serialization.Serializable

@Serializable data class TurnResult(val turn: Turn)
