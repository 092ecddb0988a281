/*
 * Pairs a list of Engine models with a plain refreshedAt string; both are encoded by
 * kotlinx.serialization.
 */
package app.zenlato.core.runner

import app.zenlato.core.model.Engine
import kotlinx.serialization.Serializable

@Serializable
data class EngineListResult(val engines: List<Engine>, val refreshedAt: String)
