package app.zenlato

import android.content.Context
import androidx.compose.runtime.Composable
import app.zenlato.core.model.Conversation

// Placeholder until the conversation issue lands: the title and a back action.
@Composable
fun ConversationScreen(context: Context, server: StoredServer, conversation: Conversation, onBack: () -> Unit) {
    TitledScreen(conversation.title, onBack)
}
