package app.zenlato.core.runner

import kotlinx.serialization.Serializable

/**
 * 准备资源时提交的文件元数据：文件名、媒体类型、字节大小和 SHA-256 摘要。
 */
@Serializable
data class AssetPrepareParams(
    val fileName: String,
    val mediaType: String,
    val size: Long,
    val sha256: String,
)
