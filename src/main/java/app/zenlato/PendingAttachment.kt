/*
 * Holds one attachment's source, file name, media type and raw bytes, plus an upload request id.
 */
package app.zenlato

internal data class PendingAttachment(
    val source: String,
    val fileName: String,
    val mediaType: String,
    val bytes: ByteArray,
    val uploadRequestId: String = "",
)
