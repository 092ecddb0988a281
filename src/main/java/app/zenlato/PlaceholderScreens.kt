package app.zenlato

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.zenlato.core.model.Conversation

// Until their own issues land, these screens show only their title and a back action.

@Composable
fun AddServerScreen(context: Context, onBack: () -> Unit, onSaved: (StoredServer) -> Unit) {
    TitledScreen("添加服务器", onBack)
}

@Composable
fun ServerDetailScreen(context: Context, server: StoredServer, onBack: () -> Unit, onOpenConversation: (Conversation) -> Unit) {
    TitledScreen(server.endpoint.displayName, onBack)
}

@Composable
fun ConversationScreen(context: Context, server: StoredServer, conversation: Conversation, onBack: () -> Unit) {
    TitledScreen(conversation.title, onBack)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TitledScreen(title: String, onBack: () -> Unit) {
    Scaffold(
        topBar = {
            TopAppBar(title = { Text(title) }, navigationIcon = { TextButton(onClick = onBack) { Text("返回") } })
        },
    ) { innerPadding -> Text("", Modifier.padding(innerPadding)) }
}
