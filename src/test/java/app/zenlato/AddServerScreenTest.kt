package app.zenlato

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.zenlato.stubs.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AddServerScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun installKeyStore() = AndroidKeyStoreStandIn.install()

    private fun openAddServer() = ActivityScenario.launch(MainActivity::class.java).also {
        rule.onNodeWithText("添加服务器").performClick()
    }

    private fun type(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextReplacement(text)

    private fun click(label: String) = rule.onNodeWithText(label).performScrollTo().performClick()

    @Test
    fun emptyHostAndPortOutOfRangeShowTheirMessagesAndSaveNothing() {
        openAddServer().use {
            type("端口", "70000")
            type("用户名", "root")
            type("密码", "secret")
            click("下一步：核对主机密钥")
            rule.onNodeWithText("请输入服务器地址，例如 example.com 或 203.0.113.10").assertExists()
            rule.onNodeWithText("端口范围是 1 到 65535").assertExists()
            rule.onNodeWithText("核对主机密钥").assertDoesNotExist()
        }
        assertEquals(emptyList<StoredServer>(), ServerStore(context).list())
    }

    @Test
    fun sshCommandLineFillsTheFields() {
        openAddServer().use {
            type("粘贴 SSH 命令", "ssh -x deploy@example.com")
            click("填入")
            rule.onNodeWithText("无法识别，请粘贴 ssh user@host -p 端口 或 ssh://user@host:端口").assertExists()
            type("粘贴 SSH 命令", "ssh deploy@example.com -p 2222")
            click("填入")
            rule.onNodeWithText("无法识别，请粘贴 ssh user@host -p 端口 或 ssh://user@host:端口").assertDoesNotExist()
            rule.onNodeWithText("example.com").assertExists()
            rule.onNodeWithText("2222").assertExists()
            rule.onNodeWithText("deploy").assertExists()
        }
    }
}
