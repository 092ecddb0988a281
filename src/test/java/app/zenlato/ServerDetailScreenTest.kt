/*
 * UI tests that launch MainActivity with a server stored from a TestSshServer and drive the server
 * detail screen: paging through conversations, starting a task in a picked directory and finding
 * its choices again, deleting a conversation, and showing a refused login. Conversations are
 * seeded by piping rpc requests straight into stubs/zenlato-runner with HOME set to the server's
 * home, so the app reads them over SSH. Outcomes are then checked through a client from
 * ServerSessionManager, and each test closes that connection by endpoint id. Every wait is bounded
 * to 60 seconds.
 */
package app.zenlato

import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.zenlato.core.protocol.UuidV7Generator
import app.zenlato.stubs.AndroidKeyStoreStandIn
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerDetailScreenTest {
    /**
     * An empty compose rule hosts no activity itself, so each test launches MainActivity through
     * ActivityScenario.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun installKeyStore() = AndroidKeyStoreStandIn.install()

    /**
     * Polls until nodes with the text exist, or with present false until none do.
     */
    private fun waitFor(text: String, present: Boolean = true) = rule.waitUntil(60_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present
    }

    // Lazy rows are composed only in view, so this waits until the list can scroll to the text.
    private fun scrollTo(text: String) = rule.waitUntil(60_000) {
        // Scrolling throws while no scrollable list exists yet or the text is not in it, so
        // failures are retried until one succeeds.
        runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess
    }

    /**
     * Scrolls first, since the row may not be composed until it is in view.
     */
    private fun tap(text: String) {
        scrollTo(text)
        rule.onNodeWithText(text).performClick()
    }

    // Creates "任务 1".."任务 n" (newest last) through the runner's own rpc command in the server's home.
    private fun createConversations(ssh: TestSshServer, count: Int) {
        val ids = UuidV7Generator()
        // One JSON request per line, each with a fresh request id, creating conversations titled 1
        // to count in the server's home.
        val lines = (1..count).joinToString("") { i ->
            """{"protocolVersion":1,"requestId":"${ids.next()}","method":"conversation.create","params":""" +
                """{"title":"任务 $i","engineId":"fake","modelId":"fake-1","workingDirectory":"${ssh.home.path}"}}""" + "\n"
        }
        // Each line goes to its own runner rpc run; the script path is relative to the working
        // directory of the test process, and HOME points at the server's home so the app finds the
        // conversations.
        val process = ProcessBuilder("sh", "-c", "while read -r line; do echo \"\$line\" | python3 stubs/zenlato-runner rpc; done")
            .apply { environment()["HOME"] = ssh.home.path }
            .start()
        // Closing stdin ends the read loop once every line has been written.
        process.outputStream.use { it.write(lines.toByteArray()) }
        // Drains stdout so the runner cannot block on a full pipe before waitFor.
        process.inputStream.readBytes()
        assertEquals(0, process.waitFor())
    }

    @Test
    fun openingListsEngineAndConversationsAndLoadsMore() {
        TestSshServer().use { ssh ->
            val server = ssh.store(context)
            // 101 conversations: the first page shows 101 down to 2, and only loading more brings
            // up 1.
            createConversations(ssh, 101)
            ActivityScenario.launch(MainActivity::class.java).use {
                waitFor("测试 CLI")
                rule.onNodeWithText("家目录 ${ssh.home.path}").assertExists()
                scrollTo("任务 101")
                scrollTo("加载更多")
                rule.onNodeWithText("任务 2").assertExists()
                rule.onNodeWithText("任务 1").assertDoesNotExist()
                tap("加载更多")
                // The button goes away once no more pages remain.
                waitFor("加载更多", present = false)
                scrollTo("任务 1")
            }
            ServerSessionManager.close(server.endpoint.id)
        }
    }

    @Test
    fun newTaskStartsTurnInPickedDirectoryAndItsChoicesComeBack() {
        TestSshServer().use { ssh ->
            val server = ssh.store(context)
            val project = File(ssh.home, "proj").path
            ActivityScenario.launch(MainActivity::class.java).use {
                waitFor("选择目录")
                scrollTo("开始任务")
                // Starting stays disabled until a prompt is entered.
                rule.onNodeWithText("开始任务").assertIsNotEnabled()
                rule.onNodeWithText("要让模型做什么").performTextInput("列出文件")
                // Picks a model, a reasoning effort and a performance mode, later checked as
                // fake-1-mini, low and fast.
                tap("测试模型 mini")
                tap("较浅")
                tap("加速")
                tap("选择目录")
                // The fresh home has no subdirectories yet.
                waitFor("当前目录下没有子目录")
                rule.onNodeWithText("文件夹名称").performTextInput("proj")
                // Creates proj and enters it, so the picker shows its path before it is chosen.
                rule.onNodeWithText("新建并进入").performClick()
                waitFor(project)
                rule.onNodeWithText("选择").performClick()
                tap("开始任务")
                // The chat replaces the server detail.
                waitFor("新建任务", present = false)
                waitFor("列出文件")
            }
            // Runs after the activity has closed, against the same server through the manager's
            // client.
            val turn = runBlocking {
                val client = ServerSessionManager.connection(context, server).client
                val id = client.conversations().conversations.single().id
                // An active turn's messages are listed once it has finished.
                while (client.conversation(id).activeTurn != null) delay(200)
                val prompt = client.conversation(id).messages.first()
                assertEquals("列出文件", prompt.content)
                client.turn(prompt.turnId!!).turn
            }
            // The turn used the picked directory, model, effort and mode.
            assertEquals(listOf(project, "fake-1-mini", "low", "fast"), listOf(turn.workingDirectory, turn.modelId, turn.reasoningEffort, turn.performanceMode))
            // A second launch must show the same choices selected and the same directory.
            ActivityScenario.launch(MainActivity::class.java).use {
                waitFor("选择目录")
                listOf("测试模型 mini", "较浅", "加速").forEach {
                    scrollTo(it)
                    rule.onNodeWithText(it).assertIsSelected()
                }
                rule.onNodeWithText(project).assertExists()
            }
            ServerSessionManager.close(server.endpoint.id)
        }
    }

    @Test
    fun deletingThroughMenuRemovesConversationOnServerAndFromList() {
        TestSshServer().use { ssh ->
            val server = ssh.store(context)
            createConversations(ssh, 2)
            ActivityScenario.launch(MainActivity::class.java).use {
                scrollTo("任务 2")
                // Picks the menu inside the row of conversation 2, not that of the other row.
                rule.onNode(hasText("更多") and hasAnyAncestor(hasText("任务 2"))).performClick()
                rule.onNodeWithText("删除任务").performClick()
                rule.onNodeWithText("删除").performClick()
                waitFor("任务 2", present = false)
                scrollTo("任务 1")
            }
            // Only the undeleted conversation is left on the server.
            val titles = runBlocking { ServerSessionManager.connection(context, server).client.conversations().conversations.map { it.title } }
            assertEquals(listOf("任务 1"), titles)
            ServerSessionManager.close(server.endpoint.id)
        }
    }

    @Test
    fun refusedLoginShowsUserFacingError() {
        TestSshServer().use { ssh ->
            ssh.store(context)
            // The vault keeps the old password, so the login the screen tries is refused.
            ssh.password = "changed"
            ActivityScenario.launch(MainActivity::class.java).use {
                waitFor("SSH 登录失败，请检查用户名、密码或私钥是否正确。")
                // The retry text may match more than one node, so the first match is taken.
                rule.onAllNodesWithText("重试")[0].assertExists()
            }
        }
    }
}
