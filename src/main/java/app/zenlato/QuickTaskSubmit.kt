/*
 * Submits a new-task prompt in two server steps: first it creates a conversation, then it starts a
 * turn in it with the trimmed prompt. Progress text, the busy flag and any error message are
 * reported through the Compose states passed in. The created conversation and both request ids are
 * kept in caller-owned states. A retry after a failure therefore reuses the same ids and skips
 * creation if the conversation already exists. The draft is cleared and `onCreated` is called only
 * after the turn starts.
 */
package app.zenlato

import android.content.Context
import androidx.compose.runtime.MutableState
import app.zenlato.core.model.Conversation
import app.zenlato.core.protocol.UuidV7Generator
import app.zenlato.core.runner.ConversationCreateParams
import app.zenlato.core.runner.TurnInput
import app.zenlato.core.runner.TurnSelection
import app.zenlato.core.runner.TurnStartParams

internal suspend fun quickTaskSubmit(
    draftStore: DraftStore,
    draftKey: DraftKey.NewTask,
    defaultsStore: TaskDefaultsStore,
    server: StoredServer,
    selection: TaskDefaults,
    context: Context,
    promptState: MutableState<String>,
    creatingState: MutableState<Boolean>,
    creatingMessageState: MutableState<String>,
    errorMessageState: MutableState<String?>,
    requestIds: UuidV7Generator,
    onCreated: (Conversation) -> Unit,
    createdConversationState: MutableState<Conversation?>,
    conversationRequestIdState: MutableState<String?>,
    turnRequestIdState: MutableState<String?>,
) {
    // The draft is saved before any network work, so the prompt survives a failed or abandoned
    // submit.
    draftStore.save(draftKey, promptState.value)
    creatingState.value = true
    creatingMessageState.value = "正在连接服务器"
    errorMessageState.value = null
    defaultsStore.save(server.endpoint.id, selection)
    try {
        withReadyServer(context, server, { progress -> creatingMessageState.value = progress.message }) { connection ->
            val conversation = createdConversationState.value ?: run {
                creatingMessageState.value = "正在创建服务器任务"
                // The id is generated once and kept in state, so a retried creation sends the same
                // request id.
                val conversationRequestId = conversationRequestIdState.value ?: requestIds.next().also {
                    conversationRequestIdState.value = it
                }
                connection.client.createConversation(
                    ConversationCreateParams(
                        title = taskTitle(promptState.value),
                        engineId = selection.engineId,
                        modelId = selection.modelId,
                        workingDirectory = selection.workingDirectory,
                    ),
                    requestId = conversationRequestId,
                ).conversation.also { createdConversationState.value = it }
            }
            creatingMessageState.value = "正在启动模型任务"
            // As with the conversation, a retry of the turn start reuses the stored request id.
            val turnRequestId = turnRequestIdState.value ?: requestIds.next().also {
                turnRequestIdState.value = it
            }
            connection.client.startTurn(
                TurnStartParams(
                    conversationId = conversation.id,
                    input = TurnInput(promptState.value.trim()),
                    selection = TurnSelection(
                        engineId = selection.engineId,
                        modelId = selection.modelId,
                        reasoningEffort = selection.reasoningEffort,
                        performanceMode = selection.performanceMode,
                    ),
                    workingDirectory = selection.workingDirectory,
                ),
                requestId = turnRequestId,
            )
            // This runs only after `startTurn` returns, so on failure the prompt text and saved
            // draft stay in place.
            promptState.value = ""
            draftStore.clear(draftKey)
            onCreated(conversation)
        }
    } catch (error: Throwable) {
        // A failure at any step only sets the message; the created conversation and stored ids are
        // left in place for the next attempt.
        errorMessageState.value = userFacingError(error, server.endpoint)
    } finally {
        // Runs on success and failure alike, so the busy flag never stays set.
        creatingState.value = false
    }
}
