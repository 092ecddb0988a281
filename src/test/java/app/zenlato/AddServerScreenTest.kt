/*
 * Drives the add-server form of MainActivity under Robolectric and checks both the screen and what
 * ends up in ServerStore and AndroidCredentialVault. Each test launches the activity, taps into
 * the form and fills fields through helpers that scroll each field into view first. addAndConfirm
 * is shared by the login tests. It reads the host key from a local TestSshServer itself, then
 * requires the form to show the same algorithm and fingerprint and to save nothing until that
 * fingerprint is confirmed.
 */
package app.zenlato

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.zenlato.core.model.ServerEndpoint
import app.zenlato.core.ssh.AndroidCredentialVault
import app.zenlato.core.ssh.SecretKind
import app.zenlato.core.ssh.SshAuthentication
import app.zenlato.core.ssh.SshjConnector
import app.zenlato.stubs.AndroidKeyStoreStandIn
import java.io.ByteArrayOutputStream
import java.security.KeyPairGenerator
import kotlinx.coroutines.runBlocking
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyEncryptionContext
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AddServerScreenTest {
    /**
     * An empty rule, because ActivityScenario launches the activity and the rule only finds and
     * drives its nodes.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun installKeyStore() = AndroidKeyStoreStandIn.install()

    private fun openAddServer() = ActivityScenario.launch(MainActivity::class.java).also {
        rule.onNodeWithText("添加服务器").performClick()
    }

    /**
     * performTextReplacement overwrites whatever the field holds instead of appending to it.
     */
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextReplacement(text)

    private fun click(label: String) = rule.onNodeWithText(label).performScrollTo().performClick()

    @Test
    fun emptyHostAndPortOutOfRangeShowTheirMessagesAndSaveNothing() {
        openAddServer().use {
            // Host stays empty and 70000 exceeds 65535, so one tap must show both errors and must
            // not open the host-key step.
            type("端口", "70000")
            type("用户名", "root")
            type("密码", "secret")
            click("下一步：核对主机密钥")
            rule.onNodeWithText("请输入服务器地址，例如 example.com 或 203.0.113.10").assertExists()
            rule.onNodeWithText("端口范围是 1 到 65535").assertExists()
            rule.onNodeWithText("核对主机密钥").assertDoesNotExist()
        }
        // Checked after use has closed the activity, so not even leaving the form saved anything.
        assertEquals(emptyList<StoredServer>(), ServerStore(context).list())
    }

    @Test
    fun sshCommandLineFillsTheFields() {
        openAddServer().use {
            // The -x form is not accepted and shows the error; the -p form then fills host, port
            // and user and clears the error.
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

    // Fills the address of the test server, checks the offered fingerprint and saves; returns the stored row.
    private fun addAndConfirm(ssh: TestSshServer): StoredServer {
        // Reads the key the test server offers directly through SshjConnector, apart from the
        // screen, so the fingerprint the screen shows can be compared with it.
        val offered = runBlocking { SshjConnector().inspectHostKey(ServerEndpoint("x", "x", "127.0.0.1", ssh.port, "tester")) }
        type("名称", "测试机")
        type("服务器地址", "127.0.0.1")
        type("端口", ssh.port.toString())
        type("用户名", "tester")
        click("下一步：核对主机密钥")
        // The confirm button appears only after the key check finishes; this waits up to 15
        // seconds for it.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("指纹一致，保存").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("算法：${offered.algorithm}").assertExists()
        rule.onNodeWithText(offered.sha256Fingerprint).assertExists()
        // Nothing may be stored before the fingerprint is confirmed.
        assertEquals(emptyList<StoredServer>(), ServerStore(context).list())
        rule.onNodeWithText("指纹一致，保存").performClick()
        // The server's own screen replaces the form.
        rule.onNodeWithText("下一步：核对主机密钥").assertDoesNotExist()
        rule.onNodeWithText("测试机").assertExists()
        val saved = ServerStore(context).list().single()
        // The id is generated by the app, so it is taken from the saved row; every other field
        // must match what was typed.
        assertEquals(ServerEndpoint(saved.endpoint.id, "测试机", "127.0.0.1", ssh.port, "tester"), saved.endpoint)
        // The stored pin must be the one built from the key read above.
        assertEquals(offered.confirmedPin(), saved.hostKeyPin)
        return saved
    }

    @Test
    fun addingWithPasswordConfirmsFingerprintSavesAndOpens() {
        TestSshServer().use { ssh ->
            openAddServer().use {
                type("密码", "secret")
                val saved = addAndConfirm(ssh)
                assertEquals("password", saved.authenticationKind)
                // The vault returns bytes, which are decoded here as UTF-8.
                assertEquals("secret", AndroidCredentialVault(context).get(saved.endpoint.id, SecretKind.PASSWORD)!!.decodeToString())
                // Drops the app's session to this server before the test server is closed.
                ServerSessionManager.close(saved.endpoint.id)
            }
        }
    }

    @Test
    fun addingWithEncryptedPrivateKeyStoresKeyAndPassphraseThatLogIn() {
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val encryption = OpenSSHKeyEncryptionContext().apply { password = "open sesame"; cipherType = "256" }
        val keyText = ByteArrayOutputStream().also { OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(pair, "", encryption, it) }.toString()
        // The server accepts only this public key, so a login succeeds only with the matching
        // private key.
        TestSshServer(authorizedKey = pair.public).use { ssh ->
            openAddServer().use {
                click("私钥登录")
                type("OpenSSH 私钥", keyText)
                type("私钥口令（没有可留空）", "open sesame")
                val saved = addAndConfirm(ssh)
                assertEquals("privateKey", saved.authenticationKind)
                val vault = AndroidCredentialVault(context)
                val login = SshAuthentication.OpenSshPrivateKey(
                    "tester",
                    vault.get(saved.endpoint.id, SecretKind.PRIVATE_KEY)!!,
                    vault.get(saved.endpoint.id, SecretKind.PRIVATE_KEY_PASSPHRASE)!!.decodeToString().toCharArray(),
                )
                // Connecting with the key and passphrase read back from the vault proves the
                // stored secrets actually log in, not just that they were saved.
                runBlocking { SshjConnector().connect(saved.endpoint, saved.hostKeyPin, login) }.close()
                ServerSessionManager.close(saved.endpoint.id)
            }
        }
    }
}
