/*
 * Pairs a deleted flag with an asset identifier string, encodable and decodable through
 * kotlinx.serialization.
 */
package app.zenlato.core.runner

import kotlinx.serialization.Serializable

@Serializable
data class AssetDeleteResult(val deleted: Boolean, val assetId: String)
