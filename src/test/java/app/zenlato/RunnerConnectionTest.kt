/*
 * Checks the runner connection from SSH login up to RPC replies, mostly against a live
 * TestSshServer on loopback whose entry and password come from ssh.store(context). Ready
 * connections come from ServerSessionManager or openNewReadyServer, and tests close manager
 * connections by endpoint id before the SSH server stops. Raw SshSession checks open a session
 * through openSession instead. Failure cases are checked by the exception type or code they raise,
 * caught with the failure helper. Envelope checks use ScriptedSession, which answers each request
 * with a canned body instead of a server.
 */
package app.zenlato

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.zenlato.core.protocol.ProtocolException
import app.zenlato.core.protocol.RpcStreamItem
import app.zenlato.core.runner.BundledRunnerRelease
import app.zenlato.core.runner.ConversationCreateParams
import app.zenlato.core.runner.EventFollowParams
import app.zenlato.core.runner.RunnerClient
import app.zenlato.core.runner.RunnerInstallException
import app.zenlato.core.runner.RunnerInstaller
import app.zenlato.core.runner.RunnerReleaseException
import app.zenlato.core.runner.ClientInfo
import app.zenlato.core.runner.TurnInput
import app.zenlato.core.runner.TurnSelection
import app.zenlato.core.runner.TurnStartParams
import app.zenlato.core.runner.readBoundedAsset
import app.zenlato.core.runner.verifyRunnerReleaseMetadata
import app.zenlato.core.ssh.ExecResult
import app.zenlato.core.ssh.HostKeyChanged
import app.zenlato.core.ssh.RemoteCommand
import app.zenlato.core.ssh.SshSession
import app.zenlato.stubs.AndroidKeyStoreStandIn
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric gives a Context whose assets include the bundled runner release files read below.
 */
@RunWith(RobolectricTestRunner::class)
class RunnerConnectionTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Runs before each test, so the keystore is installed before any store, vault or connection is
     * touched.
     */
    @Before
    fun installKeyStore() = AndroidKeyStoreStandIn.install()

    /**
     * Runs block and returns its throwable when it is a T, rethrows any other throwable, and fails
     * the test when nothing is thrown; reified T makes the is-check possible, and inlining lets
     * the block call suspend functions inside runBlocking.
     */
    private inline fun <reified T : Throwable> failure(block: () -> Unit): T {
        try {
            block()
        } catch (error: Throwable) {
            if (error is T) return error
            throw error
        }
        fail("expected ${T::class.simpleName}")
        // fail() always throws, but the compiler does not know that, so this throw lets the
        // function end without a T.
        throw AssertionError()
    }

    @Test
    fun openingStoredServerInstallsRunnerAndServesItsCalls() = runBlocking {
        TestSshServer().use { ssh ->
            val server = ssh.store(context)
            // The first connection to a fresh home has to install the runner, so
            // installedOrUpdated must be true.
            val ready = ServerSessionManager.connection(context, server)
            assertTrue(ready.installation.installedOrUpdated)
            assertTrue(ready.installation.handshake.backgroundExecutionReady)
            // Canonical paths are compared so that the home the runner reports matches the temp
            // directory even if one of them resolves through a symlink.
            assertEquals(ssh.home.canonicalPath, File(ready.system.userHome).canonicalPath)
            // A second open finds the runner already in place, so nothing is installed or updated.
            openNewReadyServer(context, server) {}.use { again -> assertFalse(again.installation.installedOrUpdated) }

            val client = ready.client
            val conversation = client.createConversation(ConversationCreateParams("看看目录", "fake", "fake-1", ssh.home.path)).conversation
            // The file is written after the conversation exists but before the turn starts, so the
            // assistant's file listing must show it.
            File(ssh.home, "notes.txt").writeText("x")
            val started = client.startTurn(
                TurnStartParams(conversation.id, TurnInput("列出文件"), TurnSelection("fake", "fake-1", null, null), ssh.home.path),
            )
            val types = mutableListOf<String>()
            // One below firstSequence, so the first follow returns the turn's own first event,
            // which must be message.user.
            var next = started.firstSequence - 1
            // Each follow call ends after a bounded wait, so following repeats until a
            // turn.completed event has been seen.
            while ("turn.completed" !in types) {
                client.followEvents(EventFollowParams(conversation.id, next, 5_000)).toList().forEach { item ->
                    item.event?.let { event -> types += event.data.text("type")!!; next = event.sequence }
                    // Checkpoints only move next forward: with next at 7, a nextSequence of 5
                    // leaves it at 7.
                    item.nextSequence?.let { next = maxOf(next, it) }
                }
            }
            assertEquals("message.user", types.first())
            assertTrue(types.containsAll(listOf("tool.completed", "message.assistant.delta", "message.assistant.completed")))
            val reply = client.conversation(conversation.id).messages.last()
            assertTrue(reply.content, reply.content.contains("notes.txt"))
            // Exactly one conversation exists on the server, the one created above.
            assertEquals(listOf(conversation.id), client.conversations().conversations.map { it.id })
            // Closes the manager connection before the SSH server stops at the end of use.
            ServerSessionManager.close(server.endpoint.id)
        }
    }

    @Test
    fun releaseVerificationRefusesChangedBytesAndUnadmittedKeys() {
        // Each asset is read with a byte cap, 64 for the signature and 65536 for the JSON files.
        val manifest = readBoundedAsset(context.assets, "manifest.json", 65536)
        val signature = readBoundedAsset(context.assets, "manifest.sig", 64)
        val keyring = readBoundedAsset(context.assets, "keyring.json", 65536)
        assertEquals(listOf("amd64", "arm64"), BundledRunnerRelease.load(context.assets, true).manifest.artifacts.map { it.arch })
        // Changing one field after signing must break the signature check.
        val changed = String(manifest).replace("\"protocolMax\":1", "\"protocolMax\":2").toByteArray()
        // Every key id in the keyring becomes "other", so the key named for the manifest can no
        // longer be found.
        val otherKey = String(keyring).replace(Regex("\"id\":\"[^\"]+\""), "\"id\":\"other\"").toByteArray()
        // Each Quad destructures into the inputs for one verification and the error code it must
        // raise.
        for ((bytes, keys, allowDevelopment, code) in listOf(
            Quad(changed, keyring, true, "RUNNER_MANIFEST_SIGNATURE_INVALID"),
            Quad(manifest, otherKey, true, "RUNNER_SIGNING_KEY_UNKNOWN"),
            Quad(manifest, keyring, false, "RUNNER_SIGNING_KEY_REJECTED"),
        )) {
            val error = failure<RunnerReleaseException> { verifyRunnerReleaseMetadata(bytes, signature, keys, allowDevelopment) }
            assertEquals(code, error.code)
        }
    }

    /**
     * A data class so its four fields can be destructured in the for loop.
     */
    private data class Quad(val manifest: ByteArray, val keyring: ByteArray, val allowDevelopment: Boolean, val code: String)

    @Test
    fun installerBlocksDowngradeAndRollsBackBuildMismatch() = runBlocking {
        TestSshServer().use { ssh ->
            val server = ssh.store(context)
            // The runner is installed under .zenlato/bin in the home, so files placed there are
            // what the installer finds.
            val bin = File(ssh.home, ".zenlato/bin").apply { mkdirs() }
            val installed = File(bin, "zenlato-runner")
            val release = BundledRunnerRelease.load(context.assets, true)
            val client = ClientInfo("android", "0.2.0-beta.13", "19")
            // Writes an executable script that only prints a version line, standing in for an
            // installed runner of that version.
            fun oldRunner(version: String) = installed.apply {
                writeText("#!/bin/sh\necho 'zenlato-runner $version (old)'\n")
                setExecutable(true)
            }
            ServerSessionManager.close(server.endpoint.id)
            val session = openSession(server)
            session.use {
                // An installed 9.0.0 is newer than the bundled release, so installing over it
                // counts as a downgrade.
                oldRunner("9.0.0")
                val blocked = failure<RunnerInstallException> { RunnerInstaller(session, release).ensureReady(client) }
                assertEquals("RUNNER_DOWNGRADE_BLOCKED", blocked.code)

                // An older real Runner, so that its rollback can put it back.
                val artifact = release.artifactFor("linux", "amd64")
                // The bundled amd64 artifact with its version text swapped to 0.0.1 is a runnable
                // runner the installer may replace.
                val old = String(artifact.bytes).replace(release.manifest.releaseVersion, "0.0.1")
                installed.writeText(old)
                // The artifact lookup hands out the real artifacts with another runnerBuild, so
                // the uploaded runner does not report the build the installer expects.
                val mismatched = RunnerInstaller(session, release.manifest, { os, arch ->
                    release.artifactFor(os, arch).copy(runnerBuild = "another-build")
                })
                val mismatch = failure<RunnerInstallException> { mismatched.ensureReady(client) }
                assertEquals("RUNNER_BUILD_MISMATCH", mismatch.code)
                // After the mismatch the installer must have restored the earlier file byte for
                // byte.
                assertEquals(old, installed.readText())
            }
        }
    }

    /**
     * Opens a plain SSH session outside ServerSessionManager with TestSshServer's default
     * password; callers close it themselves.
     */
    private suspend fun openSession(server: StoredServer): SshSession =
        app.zenlato.core.ssh.SshjConnector().connect(
            server.endpoint,
            server.hostKeyPin,
            app.zenlato.core.ssh.SshAuthentication.Password(server.endpoint.username, "secret".toCharArray()),
        )

    /**
     * The timeout turns a deadlock while writing input into a test failure instead of a hang.
     */
    @Test(timeout = 60_000)
    fun streamedCommandIsReadWhileItsInputIsWritten() = runBlocking {
        // A small window (Dropbear's is 24 KiB): a command that writes before it reads its input
        // must have its output read, or writing the rest of the input never ends.
        TestSshServer(windowBytes = 32_768).use { ssh ->
            val server = ssh.store(context)
            File(ssh.home, ".zenlato/bin").mkdirs()
            File(ssh.home, ".zenlato/bin/zenlato-runner").apply {
                // yes prints 300000 lines of 11 bytes, 3,300,000 bytes in all, before the script
                // reads stdin, and wc -c then counts the stdin it gets.
                writeText("#!/bin/sh\nyes 0123456789 | head -n 300000\nwc -c\n")
                setExecutable(true)
            }
            // Sends 1 MiB of stdin with a 30 s timeout and at most 64 bytes per line; the output
            // must be drained while that input is still being written.
            val lines = openSession(server).use { session ->
                session.executeLines(RemoteCommand.RunnerRpc, ByteArray(1_048_576), 30_000, 64).toList()
            }
            // 300000 lines from yes plus the one line from wc.
            assertEquals(300_001, lines.size)
            // wc saw all 1048576 input bytes; trim drops padding and the newline around the count.
            assertEquals("1048576", String(lines.last()).trim())
        }
    }

    @Test
    fun changedHostKeyAndWrongPasswordAreRefused() = runBlocking {
        TestSshServer().use { first ->
            TestSshServer().use { second ->
                val server = first.store(context)
                // Same stored pin, but the port now leads to the second server, whose host key
                // differs from the pinned one.
                val moved = server.copy(endpoint = server.endpoint.copy(port = second.port))
                failure<HostKeyChanged> { openNewReadyServer(context, moved) {} }
                // The vault still holds the old password, so the next login is refused.
                first.password = "changed"
                val error = failure<Exception> { openNewReadyServer(context, server) {} }
                // userFacingError must turn the refused login into the login-failure message.
                assertEquals("SSH 登录失败，请检查用户名、密码或私钥是否正确。", userFacingError(error, server.endpoint))
            }
        }
    }

    @Test
    fun runnerClientChecksEveryEnvelope() = runBlocking {
        val session = ScriptedSession()
        val client = RunnerClient(session)
        // Scripts the next reply: the body with its ID placeholder replaced by the id of the
        // request being answered.
        fun reply(body: String) { session.reply = { id -> body.replace("ID", id) } }
        for ((body, code) in listOf(
            """{"protocolVersion":2,"requestId":"ID","ok":true,"result":{"userHome":"/h"}}""" to "PROTOCOL_VERSION_UNSUPPORTED",
            """{"protocolVersion":1,"requestId":"other","ok":true,"result":{"userHome":"/h"}}""" to "RESPONSE_REQUEST_ID_MISMATCH",
            """{"protocolVersion":1,"requestId":"ID","ok":false,"error":{"code":"BUSY","message":"m","retryable":true,"details":{}}}""" to "BUSY",
            """{"protocolVersion":1,"requestId":"ID","ok":true}""" to "RESPONSE_INVALID",
            """{"protocolVersion":1,"requestId":"ID","ok":true,"result":{"home":"/h"}}""" to "RESPONSE_INVALID",
        )) {
            reply(body)
            // The body is the assertion message, so a failing case names itself.
            assertEquals(body, code, failure<ProtocolException> { client.inspectSystem() }.code)
        }
        for ((line, code) in listOf(
            """{"protocolVersion":1,"requestId":"ID","itemType":"checkpoint","timedOut":true}""" to "STREAM_ITEM_INVALID",
            """{"protocolVersion":1,"requestId":"ID","itemType":"event"}""" to "STREAM_ITEM_INVALID",
            """{"protocolVersion":1,"requestId":"ID","itemType":"error","error":{"code":"GONE","message":"m","retryable":false,"details":{}}}""" to "GONE",
            """{"protocolVersion":1,"requestId":"other","itemType":"checkpoint","nextSequence":1,"timedOut":true}""" to "RESPONSE_REQUEST_ID_MISMATCH",
        )) {
            reply(line)
            // Building the flow does not raise; the error must come while the flow is collected by
            // toList.
            val follow: Flow<RpcStreamItem> = client.followEvents(EventFollowParams("c", 0, 1_000))
            assertEquals(line, code, failure<ProtocolException> { follow.toList() }.code)
        }
    }

    /** Answers each request with a scripted body, the request's own id put in place of "ID". */
    private class ScriptedSession : SshSession {
        /**
         * Answers with an empty body until a test scripts a reply.
         */
        var reply: (String) -> String = { "" }

        /**
         * Takes the first requestId in the request's stdin; a request without one throws here.
         */
        private fun answer(stdin: ByteArray) =
            reply(Regex("\"requestId\":\"([^\"]+)\"").find(String(stdin))!!.groupValues[1]).toByteArray()

        /**
         * Every call exits with 0, puts the answer on stdout and leaves stderr empty.
         */
        override suspend fun execute(command: RemoteCommand, stdin: ByteArray, timeoutMillis: Long, maxStdoutBytes: Int, maxStderrBytes: Int) =
            ExecResult(0, answer(stdin), ByteArray(0))

        /**
         * The whole answer is emitted as one line.
         */
        override fun executeLines(command: RemoteCommand, stdin: ByteArray, timeoutMillis: Long, maxLineBytes: Int, maxStderrBytes: Int) =
            flowOf(answer(stdin))

        /**
         * Uploads and close do nothing, as no remote side exists.
         */
        override suspend fun upload(bytes: ByteArray, remotePath: String, permissions: Int) = Unit

        override fun close() = Unit
    }
}
