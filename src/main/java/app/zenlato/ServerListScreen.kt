/*
 * Shows the saved servers under a top bar whose action calls onAdd: a centred message when the
 * list is empty, otherwise one clickable card per server that calls onOpen. Two remembered values,
 * menuServerId and pendingDelete, are handed to every card, so a choice made in one card is seen
 * by the whole screen. Once pendingDelete is set, a confirmation dialog appears, and only its
 * confirm button reaches onDelete.
 */
package app.zenlato

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// 服务器列表：每台已保存的服务器一张卡片，删除前先确认。
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ServerListScreen(
    servers: List<StoredServer>,
    onAdd: () -> Unit,
    onOpen: (StoredServer) -> Unit,
    onDelete: (StoredServer) -> Unit,
) {
    // One id for the whole list, so at most one server's menu state is held at a time;
    // serverMenuItems resets it to null when delete is picked.
    val menuServerId = remember { mutableStateOf<String?>(null) }
    // Non-null means a delete is waiting for confirmation; the dialog at the end is driven only by
    // this value.
    val pendingDelete = remember { mutableStateOf<StoredServer?>(null) }

    // Both branches apply innerPadding first, so the content starts below the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.servers_title)) },
                actions = { TextButton(onClick = onAdd) { Text(stringResource(R.string.add_server)) } },
            )
        },
    ) { innerPadding ->
        if (servers.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxSize().padding(innerPadding).padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(stringResource(R.string.servers_empty_title), style = MaterialTheme.typography.titleMedium)
                Text(
                    text = stringResource(R.string.servers_empty_body),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(innerPadding).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keying by endpoint id keeps each row's state with its server when the list
                // changes; LazyColumn requires unique keys, so two servers with the same id would
                // fail here.
                items(servers, key = { it.endpoint.id }) { server ->
                    val card = ServerCardContent(server, menuServerId, pendingDelete)
                    Card(modifier = Modifier.fillMaxWidth().clickable { onOpen(server) }) {
                        with(card) { Content() }
                    }
                }
            }
        }
    }

    // Dismissing or cancelling only clears pendingDelete; confirming clears it first, which closes
    // the dialog, and then passes the captured server to onDelete.
    pendingDelete.value?.let { server ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            title = { Text("删除 ${server.endpoint.displayName}？") },
            text = { Text("将从本机移除这台服务器和它保存的密码或私钥，服务器上的任务不受影响。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingDelete.value = null
                        onDelete(server)
                    },
                ) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { pendingDelete.value = null }) { Text("取消") } },
        )
    }
}
