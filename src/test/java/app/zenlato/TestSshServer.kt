/*
 * Gives tests a real SSH endpoint whose commands run as local processes. The server starts while
 * the object is built and binds a free loopback port; store() then writes it into ServerStore and
 * AndroidCredentialVault with a host key pin read through SshjConnector, so the app connects to it
 * as to any saved server. Each exec request becomes a ShellCommand, whose threads copy the
 * channel's input into the process and its stdout and stderr back, and report the exit code after
 * both output streams have ended. close() stops the server at once.
 */
package app.zenlato

import android.content.Context
import app.zenlato.core.model.ServerEndpoint
import app.zenlato.core.ssh.AndroidCredentialVault
import app.zenlato.core.ssh.SecretKind
import app.zenlato.core.ssh.SshjConnector
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.security.PublicKey
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.core.CoreModuleProperties
import org.apache.sshd.server.Environment
import org.apache.sshd.server.ExitCallback
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.command.Command
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.sftp.server.SftpSubsystemFactory

/**
 * An SSH server on 127.0.0.1 for tests: exec commands run through /bin/sh -c with HOME set to
 * [home], SFTP is rooted there, and login takes [password] or [authorizedKey]. [windowBytes]
 * shrinks the window in which it takes a client's data ahead of the command reading it.
 */
class TestSshServer(
    val home: File = Files.createTempDirectory("zenlato-home").toFile(),
    var password: String = "secret",
    private val authorizedKey: PublicKey? = null,
    windowBytes: Long? = null,
) : Closeable {
    /**
     * Configured and started in the initializer, so the server accepts logins as soon as the
     * constructor returns.
     */
    private val server = SshServer.setUpDefaultServer().apply {
        host = "127.0.0.1"
        // Port 0 lets the system choose a free port, read back through port.
        port = 0
        // The host key is generated by this provider for each instance, so two servers present
        // different keys.
        keyPairProvider = SimpleGeneratorHostKeyProvider()
        // The password is read at each login, so changing it later refuses the stored one; the
        // user name is never checked.
        setPasswordAuthenticator { _, given, _ -> given == password }
        // With no authorizedKey, no presented key is equal to it.
        setPublickeyAuthenticator { _, key, _ -> key == authorizedKey }
        setCommandFactory { _, command -> ShellCommand(command, home) }
        subsystemFactories = listOf(SftpSubsystemFactory())
        fileSystemFactory = VirtualFileSystemFactory(home.toPath())
        // The window is changed only when windowBytes is given.
        windowBytes?.let { CoreModuleProperties.WINDOW_SIZE.set(this, it) }
        start()
    }

    val port: Int get() = server.port

    /** Stores this server as the app does after the user confirmed its host key. */
    fun store(context: Context, name: String = "测试服务器", privateKey: String? = null): StoredServer {
        val endpoint = ServerEndpoint(UUID.randomUUID().toString(), name, "127.0.0.1", port, "tester")
        val stored = StoredServer(
            endpoint = endpoint,
            authenticationKind = if (privateKey == null) "password" else "privateKey",
            hostKeyPin = runBlocking { SshjConnector().inspectHostKey(endpoint) }.confirmedPin(),
            createdAt = System.currentTimeMillis(),
        )
        ServerStore(context).insert(stored)
        val vault = AndroidCredentialVault(context)
        // The vault gets either the server's current password or the given private key, matching
        // authenticationKind.
        if (privateKey == null) {
            vault.put(endpoint.id, SecretKind.PASSWORD, password.toByteArray())
        } else {
            vault.put(endpoint.id, SecretKind.PRIVATE_KEY, privateKey.toByteArray())
        }
        return stored
    }

    /**
     * Stops at once without waiting for open sessions to close.
     */
    override fun close() = server.stop(true)

    /**
     * SSHD sets the streams and exit callback before start, which then runs the command under
     * /bin/sh in the home.
     */
    private class ShellCommand(private val command: String, private val home: File) : Command {
        private lateinit var input: InputStream
        private lateinit var output: OutputStream
        private lateinit var error: OutputStream
        private lateinit var exit: ExitCallback
        // Kept so destroy can end the process when the channel goes away.
        private var process: Process? = null

        override fun setInputStream(stream: InputStream) { input = stream }
        override fun setOutputStream(stream: OutputStream) { output = stream }
        override fun setErrorStream(stream: OutputStream) { error = stream }
        override fun setExitCallback(callback: ExitCallback) { exit = callback }

        override fun start(channel: ChannelSession, env: Environment) {
            val started = ProcessBuilder("/bin/sh", "-c", command).directory(home)
                .apply { environment()["HOME"] = home.path }
                .start()
            process = started
            thread(isDaemon = true) {
                // use closes the process's stdin when the channel input ends, so commands reading
                // stdin see its end.
                runCatching { started.outputStream.use { input.copyTo(it) } }
            }
            val stderr = thread(isDaemon = true) { runCatching { started.errorStream.copyTo(error); error.flush() } }
            // Reads stdout, then waits for stderr and the process before reporting the exit code.
            thread(isDaemon = true) {
                runCatching {
                    // Each chunk is passed on at once, so streamed lines reach the client live.
                    val buffer = ByteArray(8192)
                    while (true) {
                        val count = started.inputStream.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                        output.flush()
                    }
                }
                // All of stderr is passed on before the exit is reported.
                stderr.join()
                // Reports the process's exit code to the client.
                exit.onExit(started.waitFor())
            }
        }

        override fun destroy(channel: ChannelSession) {
            // Ends the process when the channel closes; the copy threads then stop as their
            // streams fail, with errors swallowed by runCatching.
            process?.destroy()
        }
    }
}
