/*
 * Exercises the conversation screen of MainActivity against a TestSshServer whose conversations
 * use the engine and model ids fake and fake-1, with one test each for streaming, attachments,
 * stopping, paging and a failed send. conversation and startTurn set up state through the client
 * from ServerSessionManager, outside the UI. openChat launches the app and opens that conversation
 * from the list. It takes a hook that runs before the tap, so a turn can already be running when
 * the screen appears. waitFor and exists search the unmerged semantics tree, and each test closes
 * its session at the end.
 */
package app.zenlato

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.zenlato.core.model.Conversation
import app.zenlato.core.runner.ConversationCreateParams
import app.zenlato.core.runner.TurnInput
import app.zenlato.core.runner.TurnSelection
import app.zenlato.core.runner.TurnStartParams
import app.zenlato.stubs.AndroidKeyStoreStandIn
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConversationScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    // Long enough that the fake engine still streams its reply (which quotes it) for seconds.
    private val longPrompt = "请逐条说明这个目录里的内容。".repeat(100)

    @Before
    fun installKeyStore() = AndroidKeyStoreStandIn.install()

    /** A conversation on the server in home/work, with a finished turn for [prompt] unless null. */
    private fun conversation(ssh: TestSshServer, server: StoredServer, prompt: String? = null): Conversation = runBlocking {
        // The fake engine's reply lists this directory, so notes.txt marks the end of a reply.
        val work = File(ssh.home, "work").apply { mkdirs() }
        File(work, "notes.txt").writeText("x")
        val client = ServerSessionManager.connection(context, server).client
        val conversation = client.createConversation(ConversationCreateParams("目录任务", "fake", "fake-1", work.path)).conversation
        if (prompt != null) {
            startTurn(server, conversation, prompt, "fast")
            // Polls every 200 ms until the runner reports no active turn, so the chat opens on a
            // finished reply.
            while (client.conversation(conversation.id).activeTurn != null) delay(200)
        }
        conversation
    }

    private fun startTurn(server: StoredServer, conversation: Conversation, prompt: String, mode: String? = null) = runBlocking {
        ServerSessionManager.connection(context, server).client.startTurn(
            TurnStartParams(conversation.id, TurnInput(prompt), TurnSelection("fake", "fake-1", null, mode), conversation.workingDirectory),
        )
    }

    /** Launches the app, which opens on the only stored server, and opens the conversation from its list. */
    private fun openChat(beforeOpening: () -> Unit = {}, block: (ActivityScenario<MainActivity>) -> Unit) {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // The list sits below the new-task form, which grows once the engines load, so the
            // scroll and the tap are retried until the tap lands.
            rule.waitUntil(60_000) {
                runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText("目录任务")) }.isSuccess
            }
            // Runs once the list is visible but before the conversation is tapped, so a turn
            // started here is already under way when the chat opens.
            beforeOpening()
            rule.waitUntil(60_000) {
                runCatching {
                    rule.onNode(hasScrollAction()).performScrollToNode(hasText("目录任务"))
                    rule.onNodeWithText("目录任务").performClick()
                }.isSuccess
            }
            // The options button shows that the chat screen has opened.
            rule.onNodeWithContentDescription("选项").assertExists()
            block(scenario)
        }
    }

    /**
     * The unmerged tree lets text inside merged nodes be found; waitFor allows up to 60 seconds.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(60_000) { rule.onAllNodesWithText(text, substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private fun exists(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun runningTurnStreamsItsReplyUntilCompletedWithToolStepInGroup() = TestSshServer().use { ssh ->
        val server = ssh.store(context)
        val conversation = conversation(ssh, server)
        openChat({ startTurn(server, conversation, longPrompt) }) {
            // ▶ 进行中 is the icon and label that turnStatusLabel gives a starting or running turn.
            rule.waitUntil(60_000) { exists("测试模型", substring = true) && exists("▶ 进行中") }
            // The reply lists the working directory only at its end, so it is still growing here.
            assertTrue(!exists("notes.txt"))
            // While the turn runs, the composer offers stop; once it ends, it offers send again.
            rule.onNodeWithContentDescription("停止").assertExists()
            waitFor("notes.txt")
            rule.waitUntil(60_000) { !exists("▶ 进行中") }
            rule.onNodeWithContentDescription("发送").assertExists()
            // The finished turn shows a usage line containing tokens, and its one tool step is
            // folded into a group that opens on tap.
            waitFor("tokens", substring = true)
            rule.onNodeWithText("已使用 1 个工具", substring = true).performClick()
            rule.onNodeWithText("✓ 查看目录", useUnmergedTree = true).assertExists()
        }
        // The runner's stored reply replaces the streamed one instead of showing beside it.
        val items = ConversationMemory.get(conversation.id)!!.timeline.items
        assertEquals(1, items.count { it is TimelineMessage && it.role == "assistant" })
        ServerSessionManager.close(server.endpoint.id)
    }

    @Test
    fun followUpWithAttachmentIsUploadedAndNamedInTheReply() = TestSshServer().use { ssh ->
        val server = ssh.store(context)
        // A finished first turn puts notes.txt into the history, which waitFor then uses as a sign
        // that the chat has loaded.
        conversation(ssh, server, "第一个问题")
        val picked = File(context.cacheDir, "report.txt").apply { writeText("季度报告") }
        openChat { scenario ->
            waitFor("notes.txt")
            rule.onNodeWithContentDescription("选项").performClick()
            rule.onNodeWithText("添加附件").performClick()
            scenario.onActivity { activity ->
                val request = shadowOf(activity).nextStartedActivityForResult
                // The attachment picker must be an ACTION_OPEN_DOCUMENT request, answered with the
                // URI of report.txt in the cache directory.
                assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
            }
            // The picked file is listed with its ✕ before sending.
            waitFor("report.txt ✕")
            rule.onNode(hasSetTextAction()).performTextInput("看看附件")
            rule.onNodeWithContentDescription("发送").performClick()
            // The fake reply names the attachment, followed by a full-width parenthesis.
            waitFor("report.txt（", substring = true)
        }
        // The upload lands as exactly one .bin file under the runner's assets folder, holding the
        // file's text.
        val committed = File(ssh.home, ".zenlato/state/assets").listFiles { file -> file.name.endsWith(".bin") }!!
        assertEquals(listOf("季度报告"), committed.map { it.readText() })
        ServerSessionManager.close(server.endpoint.id)
    }

    @Test
    fun stoppingRunningTurnShowsCancelledOutcomeAndUseTextRestoresPrompt() = TestSshServer().use { ssh ->
        val server = ssh.store(context)
        val conversation = conversation(ssh, server)
        openChat({ startTurn(server, conversation, longPrompt) }) {
            rule.waitUntil(60_000) { exists("测试模型", substring = true) }
            rule.onNodeWithContentDescription("停止").performClick()
            // 已停止 is the label turnStatusLabel gives a cancelled turn.
            waitFor("已停止")
            rule.onNodeWithText("使用这段文字").performClick()
            // 使用这段文字 puts the stopped turn's full prompt back into the input field.
            rule.onNode(hasSetTextAction()).assert(hasText(longPrompt))
        }
        ServerSessionManager.close(server.endpoint.id)
    }

    @Test
    fun loadOlderPrependsTheOlderPage() = TestSshServer().use { ssh ->
        val server = ssh.store(context)
        val conversation = conversation(ssh, server)
        // 502 messages on the server: the first page holds the newest 500.
        val messages = (0 until 502).joinToString(",", "[", "]") { index ->
            """{"id":"m$index","conversationId":"${conversation.id}","role":"user","content":"旧消息 $index",""" +
                """"contentFormat":"plain","status":"completed","assets":[],"createdAt":"2026-01-01T00:00:00Z","updatedAt":"2026-01-01T00:00:00Z"}"""
        }
        // Written straight into the runner's state, overwriting the file the conversation had.
        File(ssh.home, ".zenlato/state/conversations/${conversation.id}/messages.json").writeText(messages)
        openChat {
            waitFor("旧消息 501")
            // The load-older button sits at the top of the list, which is reached by scrolling to
            // index 0.
            rule.onNode(hasScrollAction()).performScrollToIndex(0)
            rule.onNodeWithText("加载更早的消息").performClick()
            waitFor("旧消息 0")
            // Once the two older messages are loaded, nothing older remains, so the button is
            // gone.
            rule.onNodeWithText("加载更早的消息").assertDoesNotExist()
        }
        val texts = ConversationMemory.get(conversation.id)!!.timeline.items.map { (it as TimelineMessage).text }
        // All 502 messages, oldest first, with the older page in front and no duplicates.
        assertEquals((0 until 502).map { "旧消息 $it" }, texts)
        ServerSessionManager.close(server.endpoint.id)
    }

    @Test
    fun followUpWhoseSendFailsKeepsTheDraft() = TestSshServer().use { ssh ->
        val server = ssh.store(context)
        val conversation = conversation(ssh, server)
        // Deleting the working directory after the conversation exists makes the next send fail on
        // the runner.
        File(ssh.home, "work").deleteRecursively()
        openChat {
            rule.onNode(hasSetTextAction()).performTextInput("还在吗")
            rule.onNodeWithContentDescription("发送").performClick()
            waitFor("工作目录不存在、不是文件夹，或当前 SSH 用户无法访问。请重新选择服务器目录。")
            rule.onNode(hasSetTextAction()).assert(hasText("还在吗"))
        }
        // The unsent text is also kept in DraftStore under this server and conversation.
        assertEquals("还在吗", DraftStore(context).load(DraftKey.Conversation(server.endpoint.id, conversation.id)))
        ServerSessionManager.close(server.endpoint.id)
    }
}
