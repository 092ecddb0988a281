/*
 * Holds a single upload token string; @Serializable lets kotlinx.serialization encode and decode
 * it.
 */
package app.zenlato.core.runner

import kotlinx.serialization.Serializable

@Serializable
data class AssetCommitParams(val uploadToken: String)
