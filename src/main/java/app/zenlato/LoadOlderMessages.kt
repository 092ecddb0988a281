/*
 * Loads the next older page of a conversation through a ready server connection, merges it into
 * the timeline and persists a snapshot, raising loadingOlder for the duration.
 */
package app.zenlato

import android.content.Context

import androidx.compose.runtime.MutableState

import app.zenlato.core.model.Conversation
import app.zenlato.core.model.Turn

internal suspend fun loadOlderMessages(
    context: Context,
    server: StoredServer,
    loadingOlder: MutableState<Boolean>,
    conversation: Conversation,
    cursor: String,
    timeline: MutableState<TimelineState>,
    messageCursor: MutableState<String?>,
    appliedSequence: MutableState<Long>,
    activeTurn: MutableState<Turn?>,
    errorMessage: MutableState<String?>,
) {
    loadingOlder.value = true
    try {
        withReadyServer(context, server) { connection ->
            val page = connection.client.conversation(conversation.id, cursor)
            timeline.value = timeline.value.withHistory(page.messages)
            messageCursor.value = page.nextCursor
            // Saved after both the timeline and the cursor are updated, so the snapshot holds the
            // merged history together with the new cursor.
            saveSnapshot(
                conversation,
                server,
                timeline,
                appliedSequence,
                activeTurn,
                messageCursor,
            )
        }
    } catch (error: Throwable) {
        errorMessage.value = userFacingError(error, server.endpoint)
    } finally {
        // Runs on success and failure alike, so the loading flag does not stay set after an error.
        loadingOlder.value = false
    }
}
