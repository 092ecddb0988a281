package app.zenlato

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.zenlato.core.model.Conversation

@Composable
internal fun ServerMenuButtonLabel() {
    Text("更多")
}

/**
 * Delete only marks the server as pending; the list asks for confirmation before removing it.
 */
@Composable
internal fun ColumnScope.serverMenuItems(
    server: StoredServer,
    menuServerId: MutableState<String?>,
    pendingDelete: MutableState<StoredServer?>,
) {
    DropdownMenuItem(
        text = { Text("删除服务器") },
        onClick = {
            menuServerId.value = null
            pendingDelete.value = server
        },
    )
}

/**
 * Counts the listed tasks and how many of them are still running.
 */
internal fun serverTaskSummary(conversations: List<Conversation>): String {
    val activeCount = conversations.count { taskStatusLabel(it.status).active }
    return if (activeCount > 0) "共 ${conversations.size} 个任务，$activeCount 个进行中" else "共 ${conversations.size} 个任务"
}
