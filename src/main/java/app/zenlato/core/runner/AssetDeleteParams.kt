/*
 * Carries one asset identifier string as a value that kotlinx.serialization can encode and decode.
 */
package app.zenlato.core.runner

import kotlinx.serialization.Serializable

@Serializable
data class AssetDeleteParams(val assetId: String)
