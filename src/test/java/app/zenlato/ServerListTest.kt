/*
 * UI tests of the server list: a fresh launch shows the empty state, and deleting a server through
 * its card menu must remove its stored entry, its vault password and its new-task draft while
 * another server keeps all of its data. Servers are written straight into ServerStore and
 * AndroidCredentialVault with a fixed host key pin and a host name under .example, so no SSH
 * server is needed. Checks after deletion run once the activity has closed.
 */
package app.zenlato

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.zenlato.core.model.HostKeyPin
import app.zenlato.core.model.ServerEndpoint
import app.zenlato.core.ssh.AndroidCredentialVault
import app.zenlato.core.ssh.SecretKind
import app.zenlato.stubs.AndroidKeyStoreStandIn
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerListTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun installKeyStore() = AndroidKeyStoreStandIn.install()

    /**
     * Inserts a server as stored data only: host under .example, a fixed pin, and the password
     * secret-name in the vault under the server's id.
     */
    private fun storeServer(name: String): StoredServer {
        val server = StoredServer(
            endpoint = ServerEndpoint(UUID.randomUUID().toString(), name, "$name.example", 22, "root"),
            authenticationKind = "password",
            hostKeyPin = HostKeyPin("ssh-ed25519", "AAAA", "SHA256:x"),
            createdAt = 1L,
        )
        ServerStore(context).insert(server)
        AndroidCredentialVault(context).put(server.endpoint.id, SecretKind.PASSWORD, "secret-$name".toByteArray())
        return server
    }

    @Test
    fun launchShowsEmptyServerList() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // Text is looked up from resources, so the checks follow the app's own strings.
            rule.onNodeWithText(context.getString(R.string.servers_empty_title)).assertExists()
            rule.onNodeWithText(context.getString(R.string.servers_empty_body)).assertExists()
            rule.onNodeWithText(context.getString(R.string.add_server)).assertExists()
        }
    }

    @Test
    fun deleteThroughMenuRemovesServerSecretsAndDrafts() {
        val alpha = storeServer("alpha")
        val beta = storeServer("beta")
        // Only alpha gets a draft, so clearing it proves the delete reached the draft store.
        DraftStore(context).save(DraftKey.NewTask(alpha.endpoint.id), "draft")
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("alpha").assertExists()
            rule.onNodeWithText("beta").assertExists()
            // Cards sort by name, so the first menu is alpha's.
            rule.onAllNodesWithText("更多")[0].performClick()
            rule.onNodeWithText("删除服务器").performClick()
            // Confirms the deletion in the dialog that follows the menu entry.
            rule.onNodeWithText("删除").performClick()
            rule.onNodeWithText("alpha").assertDoesNotExist()
            rule.onNodeWithText("beta").assertExists()
        }
        // beta is the only server left in the store.
        assertEquals(listOf(beta.endpoint.id), ServerStore(context).list().map { it.endpoint.id })
        val vault = AndroidCredentialVault(context)
        assertNull(vault.get(alpha.endpoint.id, SecretKind.PASSWORD))
        assertNotNull(vault.get(beta.endpoint.id, SecretKind.PASSWORD))
        // alpha's draft loads back empty after the delete.
        assertEquals("", DraftStore(context).load(DraftKey.NewTask(alpha.endpoint.id)))
    }
}
