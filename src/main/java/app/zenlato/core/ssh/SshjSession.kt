/*
 * Runs remote commands and uploads files through one shared SSHJ client, opening a fresh session
 * channel for each command. execute reads bounded stdout and stderr at the same time as it writes
 * stdin. It then waits for the command within the timeout and returns the exit status with both
 * outputs. executeLines streams stdout as lines in a flow and fails on a nonzero exit. upload
 * sends bytes over SFTP and then sets their mode.
 */
package app.zenlato.core.ssh

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.common.SSHException
import net.schmizz.sshj.xfer.InMemorySourceFile

internal class SshjSession(
    private val client: SSHClient,
) : SshSession {
    override suspend fun execute(
        command: RemoteCommand,
        stdin: ByteArray,
        timeoutMillis: Long,
        maxStdoutBytes: Int,
        maxStderrBytes: Int,
    ): ExecResult = withContext(Dispatchers.IO) {
        // Arguments are checked before any channel opens; the timeout must be between 1 and 120000
        // milliseconds.
        require(timeoutMillis in 1..120_000) { "invalid command timeout" }
        require(stdin.size <= 1024 * 1024) { "stdin exceeds 1 MiB" }
        coroutineScope {
            client.startSession().use { session ->
                val remote = session.exec(command.value)
                try {
                    // Both output streams are read on their own coroutines from the start, so
                    // neither fills up while stdin is written.
                    val stdout = async(Dispatchers.IO) { remote.inputStream.readBounded(maxStdoutBytes) }
                    val stderr = async(Dispatchers.IO) { remote.errorStream.readBounded(maxStderrBytes) }
                    remote.outputStream.use {
                        it.write(stdin)
                        it.flush()
                    }
                    remote.join(timeoutMillis, TimeUnit.MILLISECONDS)
                    // A channel still open after join means the command outlived the timeout;
                    // throwing leaves the scope and cancels the readers.
                    if (remote.isOpen) throw SSHException("Remote command timed out")
                    // A null exit status is reported as -1.
                    ExecResult(remote.exitStatus ?: -1, stdout.await(), stderr.await())
                } finally {
                    // Close errors are swallowed so they cannot replace the result or an exception
                    // already in flight.
                    runCatching { remote.close() }
                }
            }
        }
    }

    override fun executeLines(
        command: RemoteCommand,
        stdin: ByteArray,
        timeoutMillis: Long,
        maxLineBytes: Int,
        maxStderrBytes: Int,
    ): Flow<ByteArray> = flow {
        require(timeoutMillis in 1..120_000) { "invalid command timeout" }
        require(stdin.size <= 1024 * 1024) { "stdin exceeds 1 MiB" }
        coroutineScope {
            client.startSession().use { session ->
                val remote = session.exec(command.value)
                try {
                    val stderr = async(Dispatchers.IO) { remote.errorStream.readBounded(maxStderrBytes) }
                    // Stdin is written while stdout is read below, so a command that writes before
                    // it has read all of its input cannot stall both sides.
                    val input = async(Dispatchers.IO) {
                        remote.outputStream.use {
                            it.write(stdin)
                            it.flush()
                        }
                    }
                    while (true) {
                        // A null line ends the loop, and each line is emitted as soon as it is
                        // read, before the command exits.
                        val line = remote.inputStream.readBoundedLine(maxLineBytes) ?: break
                        emit(line)
                    }
                    // Awaiting here rethrows any failure from writing stdin.
                    input.await()
                    remote.join(timeoutMillis, TimeUnit.MILLISECONDS)
                    if (remote.isOpen) throw SSHException("Remote command timed out")
                    val stderrBytes = stderr.await()
                    // Here a nonzero or missing exit status is an error, and the exception carries
                    // the stderr bytes.
                    if ((remote.exitStatus ?: -1) != 0) {
                        throw SshCommandException(remote.exitStatus, stderrBytes)
                    }
                } finally {
                    runCatching { remote.close() }
                }
            }
        }
    }.flowOn(Dispatchers.IO)

    override suspend fun upload(
        bytes: ByteArray,
        remotePath: String,
        permissions: Int,
    ) = withContext(Dispatchers.IO) {
        requireValidZenlatoPath(remotePath)
        // 0..511 is octal 000 to 777, only the nine rwx bits.
        require(permissions in 0..511) { "invalid file permissions" }
        client.newSFTPClient().use { sftp ->
            val source = object : InMemorySourceFile() {
                override fun getName(): String = remotePath.substringAfterLast('/')
                override fun getLength(): Long = bytes.size.toLong()
                override fun getInputStream(): InputStream = ByteArrayInputStream(bytes)
                override fun getPermissions(): Int = permissions
            }
            sftp.put(source, remotePath)
            // chmod sets the requested mode explicitly after the file is written.
            sftp.chmod(remotePath, permissions)
        }
    }

    override fun close() = client.closeQuietly()
}
