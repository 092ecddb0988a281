/*
 * Holds one boolean refresh flag, which kotlinx.serialization encodes through its generated
 * serializer.
 */
package app.zenlato.core.runner

import kotlinx.serialization.Serializable

@Serializable
data class EngineListParams(val refresh: Boolean)
