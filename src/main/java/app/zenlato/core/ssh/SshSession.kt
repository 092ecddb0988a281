/*
 * An open SSH session that runs a RemoteCommand with stdin bytes and caps on time and output size.
 * It either streams stdout as lines or collects an ExecResult, and it can also upload bytes to a
 * remote path.
 */
package app.zenlato.core.ssh

import java.io.Closeable

import kotlinx.coroutines.flow.Flow

interface SshSession : Closeable {
    fun executeLines(
        command: RemoteCommand,
        stdin: ByteArray,
        timeoutMillis: Long = 30_000,
        maxLineBytes: Int,
        maxStderrBytes: Int = 256 * 1024,
    ): Flow<ByteArray>

    suspend fun execute(
        command: RemoteCommand,
        stdin: ByteArray,
        timeoutMillis: Long = 30_000,
        maxStdoutBytes: Int,
        maxStderrBytes: Int = 256 * 1024,
    ): ExecResult

    suspend fun upload(
        bytes: ByteArray,
        remotePath: String,
        permissions: Int = 0b1_1100_0000,
    )
}
