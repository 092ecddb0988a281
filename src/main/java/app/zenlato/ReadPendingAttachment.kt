package app.zenlato

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

/**
 * Reads a picked document whole, with its display name and media type; the URI is its source.
 */
internal fun readPendingAttachment(context: Context, uri: Uri): PendingAttachment {
    val resolver = context.contentResolver
    val fileName = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    } ?: uri.lastPathSegment ?: "attachment"
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
        ?: throw IllegalStateException("无法读取附件 $fileName")
    return PendingAttachment(
        source = uri.toString(),
        fileName = fileName,
        mediaType = resolver.getType(uri) ?: "application/octet-stream",
        bytes = bytes,
    )
}
