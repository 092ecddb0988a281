package app.zenlato.core.runner

import kotlinx.serialization.Serializable

/** 见 [AssetPrepareParams]——返回的上传凭证。 */
@Serializable
data class AssetPrepareResult(
    val assetId: String,
    val uploadPath: String,
    val uploadToken: String,
    val expiresAt: String,
)
