/*
 * Routes between the server list, the add-server form, server details and a conversation, keeping
 * the current route and the selected ids in saveable state. The server list is read from
 * ServerStore and is reloaded after each insert or delete. Deleting a server from the list screen
 * also closes its session, clears its cached overview, conversations and drafts, then removes its
 * secrets and stored record.
 */
package app.zenlato

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import app.zenlato.core.ssh.AndroidCredentialVault
import app.zenlato.core.ssh.SecretKind

@Composable
fun ZenlatoRoot(context: Context) {
    val store = remember { ServerStore(context) }
    var servers by remember { mutableStateOf(store.list()) }
    // With exactly one stored server, the app opens straight on its detail screen, because the
    // selected id below becomes that server's id.
    var route by rememberSaveable { mutableStateOf(if (servers.size == 1) "server" else "servers") }
    var selectedServerId by rememberSaveable { mutableStateOf(servers.singleOrNull()?.endpoint?.id) }
    var selectedConversationId by rememberSaveable { mutableStateOf<String?>(null) }
    // This is the screen that Back on the add-server form returns to.
    var returnRoute by rememberSaveable { mutableStateOf("servers") }

    val selectedServer = servers.firstOrNull { it.endpoint.id == selectedServerId }
    // This is null when no overview is cached for the server, which keeps the chat branch from
    // matching.
    val selectedConversation = selectedServerId
        ?.let { ServerOverviewMemory.get(it) }
        ?.conversations
        ?.firstOrNull { it.id == selectedConversationId }

    when {
        // After saving, the list is reloaded from the store instead of being appended to, and the
        // new server is opened.
        route == "add-server" -> AddServerScreen(
            context = context,
            onBack = { route = returnRoute },
            onSaved = { saved ->
                store.insert(saved)
                servers = store.list()
                selectedServerId = saved.endpoint.id
                route = "server"
            },
        )

        // This branch is checked before the detail branch, so a "chat" route whose conversation
        // cannot be found falls through to the server's detail screen.
        route == "chat" && selectedServer != null && selectedConversation != null -> ConversationScreen(
            context = context,
            server = selectedServer,
            conversation = selectedConversation,
            onBack = { route = "server" },
        )

        route in setOf("server", "chat") && selectedServer != null -> ServerDetailScreen(
            context = context,
            server = selectedServer,
            onBack = {
                route = "servers"
                selectedServerId = null
                selectedConversationId = null
            },
            onOpenConversation = {
                selectedConversationId = it.id
                route = "chat"
            },
        )

        else -> ServerListScreen(
            servers = servers,
            onAdd = {
                returnRoute = if (selectedServer != null) "server" else "servers"
                route = "add-server"
            },
            onOpen = {
                selectedServerId = it.endpoint.id
                route = "server"
            },
            onDelete = { server ->
                ServerSessionManager.close(server.endpoint.id)
                ServerOverviewMemory.remove(server.endpoint.id)
                ConversationMemory.removeServer(server.endpoint.id)
                DraftStore(context).clearServer(server.endpoint.id)
                deleteServer(context, store, server)
                servers = store.list()
            },
        )
    }
    // The update dialog is composed after whichever screen is showing.
    AppUpdateDialog(context)
}

// Removes every stored secret of the server before dropping the server itself.
private fun deleteServer(context: Context, store: ServerStore, server: StoredServer) {
    val vault = AndroidCredentialVault(context)
    // A delete is issued for every SecretKind entry, so each kind's secret for this id is cleared.
    SecretKind.entries.forEach { vault.delete(server.endpoint.id, it) }
    store.delete(server.endpoint.id)
}
