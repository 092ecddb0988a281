/*
 * Wraps exactly one Asset model value, made encodable and decodable through kotlinx.serialization.
 */
package app.zenlato.core.runner

import app.zenlato.core.model.Asset
import kotlinx.serialization.Serializable

@Serializable
data class AssetCommitResult(val asset: Asset)
