/*
 * Closes the conversation menu by setting the shared open-menu id back to null.
 */
package app.zenlato

import androidx.compose.runtime.MutableState

internal class ConversationMenuCloseAction(
    private val conversationMenuId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        conversationMenuId.value = null
    }
}
