/*
 * Reads picked URIs into pending attachments on the IO dispatcher, then merges them with the
 * existing ones under a count limit and a total-size limit. On any failure the attachment list
 * stays unchanged and the error message is shown instead.
 */
package app.zenlato

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import app.zenlato.core.protocol.UuidV7Generator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickAttachments(
    readingAttachments: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    attachments: MutableState<List<PendingAttachment>>,
    uris: List<Uri>,
    context: Context,
    requestIds: UuidV7Generator,
    turnRequestId: MutableState<String?>,
) {
    readingAttachments.value = true
    errorMessage.value = null
    try {
        // At most 8 attachments in total: with 6 already held, only the first 2 URIs are read.
        val remaining = 8 - attachments.value.size
        require(remaining > 0) { "每次最多添加 8 个附件" }
        val selected = withContext(Dispatchers.IO) {
            uris.take(remaining).map { uri -> readPendingAttachment(context, uri).copy(uploadRequestId = requestIds.next()) }
        }
        // distinctBy keeps the first entry for each source, so attachments already held win over
        // newly picked duplicates.
        val deduplicated = (attachments.value + selected).distinctBy { attachment -> attachment.source }
        val totalBytes = deduplicated.sumOf { attachment -> attachment.bytes.size }
        // 50 MB
        require(totalBytes <= 52_428_800) { "本次附件总大小不能超过 50 MB" }
        attachments.value = deduplicated
        turnRequestId.value = null
    } catch (error: Throwable) {
        errorMessage.value = error.message ?: "无法读取所选附件"
    } finally {
        readingAttachments.value = false
    }
}
