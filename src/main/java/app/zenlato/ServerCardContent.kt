/*
 * Draws one server's card row. The row holds the server name, then either a fixed hint when no
 * cached conversations exist for its endpoint, or the first conversation's title plus a summary of
 * all of them, and a menu button at the end. Conversation data is read from ServerOverviewMemory
 * by endpoint id on each composition. Both MutableState values come from the caller: menuServerId
 * says which server's menu is open, and pendingDelete is passed on to serverMenuItems.
 */
package app.zenlato

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ServerCardContent(
    private val server: StoredServer,
    private val menuServerId: MutableState<String?>,
    private val pendingDelete: MutableState<StoredServer?>,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            val endpoint = server.endpoint
            // The snapshot is null when nothing is cached for this id; orEmpty turns that into an
            // empty list, so the hint branch shows.
            val snapshot = ServerOverviewMemory.get(endpoint.id)
            val conversations = snapshot?.conversations.orEmpty()
            // weight(1f) gives the text column only the width left after the menu box, keeping the
            // button in view.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = endpoint.displayName,
                    style = MaterialTheme.typography.titleMedium,
                )
                // Only the first conversation's title is shown, on one line; the summary covers
                // the whole list.
                val primaryConversation = conversations.firstOrNull()
                if (primaryConversation == null) {
                    Text(
                        text = "打开以查看这台服务器上的任务",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    Text(
                        text = primaryConversation.title,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                    )
                    Text(
                        text = serverTaskSummary(conversations),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            Box(contentAlignment = Alignment.TopStart) {
                TextButton(
                    onClick = { menuServerId.value = server.endpoint.id },
                    content = { ServerMenuButtonLabel() },
                )
                // The menu is open only while the shared id equals this endpoint's id, so opening
                // another card's menu closes this one; dismissing sets it to null.
                DropdownMenu(
                    expanded = menuServerId.value == endpoint.id,
                    onDismissRequest = { menuServerId.value = null },
                    content = { serverMenuItems(server, menuServerId, pendingDelete) },
                )
            }
        }
    }
}
