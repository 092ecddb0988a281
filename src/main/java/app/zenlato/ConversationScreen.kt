package app.zenlato

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import app.zenlato.core.model.Conversation
import app.zenlato.core.protocol.UuidV7Generator
import app.zenlato.core.runner.TurnInput
import app.zenlato.core.runner.TurnSelection
import app.zenlato.core.runner.TurnStartParams

import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 任务对话：先显示本机记住的记录，再与服务器同步；运行中的回合实时跟随，可继续追问、附加文件或停止。
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConversationScreen(context: Context, server: StoredServer, conversation: Conversation, onBack: () -> Unit) {
    // The kept snapshot is shown at once; the sync below brings it up to date.
    val snapshot = remember { ConversationMemory.get(conversation.id) }
    val timeline = remember { mutableStateOf(snapshot?.timeline ?: TimelineState()) }
    val appliedSequence = remember { mutableStateOf(snapshot?.appliedSequence ?: 0L) }
    val activeTurn = remember { mutableStateOf(snapshot?.activeTurn) }
    val messageCursor = remember { mutableStateOf(snapshot?.messageCursor) }
    val loading = remember { mutableStateOf(snapshot == null) }
    val loadingMessage = remember { mutableStateOf<String?>(null) }
    val pendingUserText = remember { mutableStateOf<String?>(null) }
    val pendingAttachmentNames = remember { mutableStateOf(emptyList<String>()) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val loadingOlder = remember { mutableStateOf(false) }
    val stopping = remember { mutableStateOf(false) }
    val sending = remember { mutableStateOf(false) }
    val readingAttachments = remember { mutableStateOf(false) }
    // Bumped after a send or a stop, which restarts the sync so it follows the new state.
    val streamGeneration = remember { mutableStateOf(0) }
    val attachments = remember { mutableStateOf(emptyList<PendingAttachment>()) }
    val turnRequestId = remember { mutableStateOf<String?>(null) }
    val draftStore = remember { DraftStore(context) }
    val draftKey = remember { DraftKey.Conversation(server.endpoint.id, conversation.id) }
    val input = remember { mutableStateOf(draftStore.load(draftKey)) }
    val expandedGroups = remember { mutableStateMapOf<String, Boolean>() }
    val requestIds = remember { UuidV7Generator() }
    var optionsOpen by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // The sync and the actions hand their results to the screen on the main thread even where the
    // composition's own dispatcher would resume them on the SSH reader thread (Compose UI tests).
    val scope = rememberCoroutineScope { Dispatchers.Main.immediate }
    val clipboard = LocalClipboardManager.current

    LaunchedEffect(conversation.id, streamGeneration.value) {
        withContext(Dispatchers.Main.immediate) {
            try {
                withReadyServer(context, server, { stage -> loadingMessage.value = stage.message }) { connection ->
                    syncConversation(
                        connection, conversation, loadingMessage, timeline, pendingUserText, pendingAttachmentNames,
                        messageCursor, activeTurn, loading, server, appliedSequence,
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                errorMessage.value = userFacingError(error, server.endpoint)
            } finally {
                loading.value = false
            }
        }
    }
    // While a send is pending the composer is empty but the stored draft still holds its text.
    LaunchedEffect(input.value, sending.value) {
        when (val action = draftAction(input.value, sending.value)) {
            DraftAction.Keep -> Unit
            is DraftAction.Write -> draftStore.save(draftKey, action.text)
        }
    }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) {
            scope.launch { pickAttachments(readingAttachments, errorMessage, attachments, uris, context, requestIds, turnRequestId) }
        }
    }

    val rows = remember(timeline.value) { timeline.value.presentedRows() }
    val latestVisible by remember {
        derivedStateOf {
            val info = listState.layoutInfo
            (info.visibleItemsInfo.lastOrNull()?.index ?: -1) >= info.totalItemsCount - 1
        }
    }
    // Read before the new row is laid out: the list follows only when the newest row was in view.
    val following = latestVisible
    LaunchedEffect(rows.size, pendingUserText.value, timeline.value.usage) {
        if (following) {
            // One frame on, the list's layout holds the new row that scrollToLatest counts.
            withFrameNanos { }
            scrollToLatest(listState)
        }
    }
    val turnActive = isActiveTurnStatus(activeTurn.value?.status)

    BackHandler { onBack() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(conversation.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        activeTurn.value?.let { turn ->
                            val status = turnStatusLabel(turn.status)
                            Text(
                                text = "${status.symbol} ${status.label}",
                                style = MaterialTheme.typography.labelMedium,
                                color = toneColor(status.tone),
                            )
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(painterResource(R.drawable.ic_arrow_back), contentDescription = "返回") }
                },
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .imePadding(),
        ) {
            Box(Modifier.fillMaxWidth().weight(1f)) {
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    if (loading.value) {
                        item(key = "loading") { AnimatedActionLabel(loadingMessage.value ?: "正在连接服务器") }
                    }
                    messageCursor.value?.let { cursor ->
                        item(key = "older") {
                            TextButton(
                                onClick = {
                                    scope.launch {
                                        loadOlderMessages(
                                            context, server, loadingOlder, conversation, cursor, timeline,
                                            messageCursor, appliedSequence, activeTurn, errorMessage,
                                        )
                                    }
                                },
                                enabled = !loadingOlder.value,
                            ) {
                                if (loadingOlder.value) AnimatedActionLabel("正在读取更早的消息") else Text("加载更早的消息")
                            }
                        }
                    }
                    items(
                        count = rows.size,
                        key = ItemKeyLookup({ (it as PresentedRow).key }, rows),
                        contentType = ItemContentTypeAccessor(NullItemKey, rows),
                    ) { index ->
                        when (val row = rows[index]) {
                            is PresentedRow.Message -> MessageRow(row.message)
                            is PresentedRow.Activity -> ActivityGroupRow(
                                group = row.group,
                                expanded = expandedGroups[row.key] ?: false,
                                onToggle = ExpandedGroupToggle(expandedGroups, row),
                            )
                            is PresentedRow.Notice -> Text(
                                text = row.notice.message,
                                style = MaterialTheme.typography.bodySmall,
                                color = if (row.notice.level == "error") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            is PresentedRow.Outcome -> OutcomeRow(
                                outcome = row.outcome,
                                hasPrompt = !timeline.value.userTextOfTurn(row.outcome.turnId).isNullOrBlank(),
                                onCopy = CopyTurnTextAction(row, clipboard, timeline),
                                onUse = UseTurnTextAction(row, timeline, input, turnRequestId),
                            )
                        }
                    }
                    // The sent text stays in view until the runner's own message.user replaces it.
                    pendingUserText.value?.let { text ->
                        item(key = "pending") { UserBubble(text, false, pendingAttachmentNames.value) }
                    }
                    timeline.value.usage?.let(::usageLine)?.takeIf { it.isNotEmpty() }?.let { line ->
                        item(key = "usage") {
                            Text(line, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
                if (!latestVisible) {
                    SmallFloatingActionButton(
                        onClick = { scope.launch { scrollToLatest(listState) } },
                        modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp),
                    ) { Icon(painterResource(R.drawable.ic_arrow_down), contentDescription = "回到最新") }
                }
            }
            errorMessage.value?.let {
                Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
            }
            if (readingAttachments.value) {
                Box(Modifier.padding(horizontal = 16.dp)) { AnimatedActionLabel("正在读取附件") }
            }
            val picked = attachments.value
            if (picked.isNotEmpty()) {
                LazyRow(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items(
                        count = picked.size,
                        key = ItemKeyAccessor({ (it as PendingAttachment).source }, picked),
                        contentType = ItemContentTypeAccessor(DefaultItemKey, picked),
                    ) { index ->
                        val attachment = picked[index]
                        // Tapping a chip drops that attachment; the next send then counts as a new one.
                        Surface(
                            color = userBubblePurple(),
                            shape = RoundedCornerShape(12.dp),
                            modifier = Modifier.clickable(enabled = !sending.value) {
                                attachments.value = attachments.value - attachment
                                turnRequestId.value = null
                            },
                        ) {
                            Text(
                                text = "${attachment.fileName} ✕",
                                style = MaterialTheme.typography.labelMedium,
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                            )
                        }
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box {
                    IconButton(onClick = { optionsOpen = true }, enabled = !sending.value) {
                        Icon(painterResource(R.drawable.ic_tune), contentDescription = "选项")
                    }
                    DropdownMenu(expanded = optionsOpen, onDismissRequest = { optionsOpen = false }) {
                        DropdownMenuItem(
                            text = { Text("添加附件") },
                            enabled = !readingAttachments.value,
                            onClick = {
                                optionsOpen = false
                                picker.launch(arrayOf("*/*"))
                            },
                        )
                    }
                }
                TextField(
                    value = input.value,
                    onValueChange = { value ->
                        // Edited text is a new message, so it gets a new turn request id.
                        if (value != input.value) turnRequestId.value = null
                        input.value = value
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !sending.value,
                    placeholder = { Text("继续对话") },
                    maxLines = 6,
                    shape = RoundedCornerShape(20.dp),
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = composerFieldPurple(),
                        unfocusedContainerColor = composerFieldPurple(),
                        disabledContainerColor = composerFieldPurple(),
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                        disabledIndicatorColor = Color.Transparent,
                    ),
                )
                val turn = activeTurn.value
                if (turnActive && turn != null) {
                    IconButton(
                        onClick = { scope.launch { stopTurn(context, server, stopping, turn.id, streamGeneration, errorMessage) } },
                        enabled = !stopping.value,
                    ) { Icon(painterResource(R.drawable.ic_stop), contentDescription = "停止") }
                } else {
                    IconButton(
                        onClick = {
                            scope.launch {
                                sendFollowUp(
                                    context, server, conversation, input, attachments, sending, pendingUserText,
                                    pendingAttachmentNames, turnRequestId, requestIds, streamGeneration, errorMessage,
                                )
                            }
                        },
                        enabled = !sending.value && !readingAttachments.value && input.value.isNotBlank(),
                    ) { Icon(painterResource(R.drawable.ic_arrow_up), contentDescription = "发送") }
                }
            }
        }
    }
}

/**
 * Uploads each attachment under its own request id, then starts the turn under the kept turn
 * request id, so a retry after a failure the runner already acted on does not start it twice.
 * The text shows as pending meanwhile; a failure puts it back in the composer.
 */
private suspend fun sendFollowUp(
    context: Context,
    server: StoredServer,
    conversation: Conversation,
    input: MutableState<String>,
    attachments: MutableState<List<PendingAttachment>>,
    sending: MutableState<Boolean>,
    pendingUserText: MutableState<String?>,
    pendingAttachmentNames: MutableState<List<String>>,
    turnRequestId: MutableState<String?>,
    requestIds: UuidV7Generator,
    streamGeneration: MutableState<Int>,
    errorMessage: MutableState<String?>,
) {
    val text = input.value.trim()
    // Set before the composer empties, so the stored draft is kept until the send succeeds.
    sending.value = true
    errorMessage.value = null
    pendingUserText.value = text
    pendingAttachmentNames.value = attachments.value.map { it.fileName }
    input.value = ""
    try {
        withReadyServer(context, server) { connection ->
            val assetIds = attachments.value.map { attachment ->
                connection.client.uploadAsset(
                    fileName = attachment.fileName,
                    mediaType = attachment.mediaType,
                    bytes = attachment.bytes,
                    requestId = attachment.uploadRequestId,
                ).id
            }
            // Effort and speed come from the saved defaults only while this model still offers them.
            val defaults = TaskDefaultsStore(context).load(server.endpoint.id)
            val model = ServerOverviewMemory.model(server.endpoint.id, conversation.engineId, conversation.modelId)
            val requestId = turnRequestId.value ?: requestIds.next().also { turnRequestId.value = it }
            connection.client.startTurn(
                TurnStartParams(
                    conversationId = conversation.id,
                    input = TurnInput(text, assetIds),
                    selection = TurnSelection(
                        engineId = conversation.engineId,
                        modelId = conversation.modelId,
                        reasoningEffort = defaults?.reasoningEffort?.takeIf { saved -> model?.reasoningEfforts.orEmpty().any { it.id == saved } },
                        performanceMode = defaults?.performanceMode?.takeIf { saved -> model?.performanceModes.orEmpty().any { it.id == saved } },
                    ),
                    workingDirectory = conversation.workingDirectory,
                ),
                requestId = requestId,
            )
        }
        attachments.value = emptyList()
        turnRequestId.value = null
        streamGeneration.value += 1
    } catch (error: Throwable) {
        input.value = text
        pendingUserText.value = null
        pendingAttachmentNames.value = emptyList()
        errorMessage.value = userFacingError(error, server.endpoint)
    } finally {
        sending.value = false
    }
}

@Composable
private fun MessageRow(message: TimelineMessage) {
    if (message.role == "user") {
        UserBubble(message.text, message.markdown, message.assets.map { it.fileName })
        return
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (message.markdown) MarkdownText(message.text) else Text(message.text, style = MaterialTheme.typography.bodyLarge)
        if (message.incomplete) {
            Text("输出未完成", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error)
        }
    }
}

@Composable
private fun UserBubble(text: String, markdown: Boolean, attachmentNames: List<String>) {
    Row(Modifier.fillMaxWidth().padding(start = 48.dp), horizontalArrangement = Arrangement.End) {
        Surface(color = userBubblePurple(), shape = RoundedCornerShape(16.dp)) {
            Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (markdown) MarkdownText(text) else Text(text, style = MaterialTheme.typography.bodyLarge)
                attachmentNames.forEach { name ->
                    Text("附件：$name", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

@Composable
private fun ActivityGroupRow(group: PresentedActivityGroup, expanded: Boolean, onToggle: () -> Unit) {
    Surface(
        color = veryLightPurple(),
        shape = RoundedCornerShape(12.dp),
        modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle),
    ) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = (if (expanded) "▾ " else "▸ ") + group.summary,
                style = MaterialTheme.typography.bodyMedium,
                color = if (group.failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            if (expanded) {
                group.steps.forEach { step ->
                    Text(
                        text = when (step.state) {
                            ActivityState.RUNNING -> activityStepRunningLabel(step)
                            ActivityState.SUCCEEDED -> "✓ ${step.title}"
                            ActivityState.FAILED -> "✕ ${step.title}"
                        },
                        style = MaterialTheme.typography.bodySmall,
                    )
                    step.detail?.let {
                        Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}

@Composable
private fun OutcomeRow(outcome: TimelineOutcome, hasPrompt: Boolean, onCopy: () -> Unit, onUse: () -> Unit) {
    Surface(color = veryLightPurple(), shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Text(
                text = outcome.title,
                style = MaterialTheme.typography.titleSmall,
                color = if (outcome.kind == OutcomeKind.FAILED) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
            )
            outcome.detail?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (hasPrompt) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = onCopy) { Text("复制") }
                    if (outcome.retryable) TextButton(onClick = onUse) { Text("使用这段文字") }
                }
            }
        }
    }
}

@Composable
private fun MarkdownText(source: String) {
    val blocks = remember(source) { parseMarkdownBlocks(source) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        blocks.forEach { block ->
            when (block) {
                is MarkdownHeading -> Text(
                    text = inlineMarkdown(block.text),
                    style = when (block.level) {
                        1 -> MaterialTheme.typography.titleLarge
                        2 -> MaterialTheme.typography.titleMedium
                        else -> MaterialTheme.typography.titleSmall
                    },
                )
                is MarkdownParagraph -> Text(inlineMarkdown(block.text), style = MaterialTheme.typography.bodyLarge)
                is MarkdownQuote -> {
                    val bar = MaterialTheme.colorScheme.outlineVariant
                    Text(
                        text = inlineMarkdown(block.text),
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier
                            .drawBehind { drawRect(bar, size = Size(3.dp.toPx(), size.height)) }
                            .padding(start = 12.dp),
                    )
                }
                is MarkdownListItem -> Row(Modifier.padding(start = (block.indent * 16).dp)) {
                    Text(block.marker, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.padding(end = 6.dp))
                    Text(inlineMarkdown(block.text), style = MaterialTheme.typography.bodyLarge)
                }
                is MarkdownCodeBlock -> Surface(
                    color = MaterialTheme.colorScheme.surfaceVariant,
                    shape = RoundedCornerShape(8.dp),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Column(Modifier.padding(10.dp)) {
                        block.language?.let {
                            Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        Text(
                            text = block.code,
                            style = MaterialTheme.typography.bodySmall,
                            fontFamily = FontFamily.Monospace,
                            modifier = Modifier.horizontalScroll(rememberScrollState()),
                        )
                    }
                }
                MarkdownDivider -> HorizontalDivider()
            }
        }
    }
}

private fun inlineMarkdown(source: String): AnnotatedString = buildAnnotatedString {
    parseInlineMarkdown(source).forEach { span ->
        withStyle(
            SpanStyle(
                fontWeight = if (span.bold) FontWeight.Bold else null,
                fontStyle = if (span.italic) FontStyle.Italic else null,
                textDecoration = if (span.strike) TextDecoration.LineThrough else null,
                fontFamily = if (span.code) FontFamily.Monospace else null,
                background = if (span.code) Color(0x22888888) else Color.Unspecified,
            ),
        ) { append(span.text) }
    }
}

private fun usageLine(usage: TimelineUsage): String = listOfNotNull(
    usage.inputTokens?.let { "输入 $it tokens" },
    usage.outputTokens?.let { "输出 $it tokens" },
    usage.cost?.let { cost -> listOfNotNull(String.format(Locale.ROOT, "费用 %.4f", cost), usage.currency).joinToString(" ") },
).joinToString(" · ")
