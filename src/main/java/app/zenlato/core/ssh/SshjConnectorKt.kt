package app.zenlato.core.ssh

import java.io.ByteArrayOutputStream
import java.io.InputStream

import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.common.SSHException

/**
 * Only relative paths like ".zenlato/x/y" pass; ".zenlato/../x", ".zenlato/" and "/.zenlato/x"
 * fail.
 */
internal fun requireValidZenlatoPath(remotePath: String) {
    require('\u0000' !in remotePath) { "remote upload path contains NUL" }
    require('\\' !in remotePath) { "remote upload path contains backslash" }
    val components = remotePath.split('/')
    require(
        components.size >= 2 &&
            components.first() == ".zenlato" &&
            components.drop(1).all { it.isNotEmpty() && it != "." && it != ".." },
    ) { "remote upload path is outside the Zenlato directory" }
}

internal fun InputStream.readBounded(maximumBytes: Int): ByteArray {
    require(maximumBytes > 0)
    val output = ByteArrayOutputStream(minOf(maximumBytes, 32_768))
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    var total = 0
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        total += read
        // Exactly maximumBytes is allowed; checking before the write keeps over-limit data out of
        // the buffer.
        if (total > maximumBytes) {
            throw SSHException("Remote output exceeds $maximumBytes bytes")
        }
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}

internal fun InputStream.readBoundedLine(maximumBytes: Int): ByteArray? {
    require(maximumBytes > 0)
    val output = ByteArrayOutputStream(minOf(maximumBytes, DEFAULT_BUFFER_SIZE))
    // An unterminated final line is still returned; null only at EOF with no bytes. One trailing
    // CR is dropped, but it counts toward the limit.
    while (true) {
        when (val next = read()) {
            -1 -> return if (output.size() == 0) null else output.toByteArray()
            '\n'.code -> return output.toByteArray().let { bytes ->
                if (bytes.lastOrNull() == '\r'.code.toByte()) bytes.copyOf(bytes.size - 1) else bytes
            }

            else -> {
                if (output.size() >= maximumBytes) {
                    throw SSHException("Remote line exceeds $maximumBytes bytes")
                }
                output.write(next)
            }
        }
    }
}

internal fun SSHClient.closeQuietly() {
    // Failures are swallowed so cleanup never replaces an exception already propagating.
    runCatching { if (isConnected) disconnect() }
    runCatching { close() }
}
