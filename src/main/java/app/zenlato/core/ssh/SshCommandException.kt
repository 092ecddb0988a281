/*
 * Reports a failed remote command with its exit code, null when unknown, and raw stderr bytes.
 */
package app.zenlato.core.ssh

class SshCommandException(
    val exitCode: Int?,
    val stderr: ByteArray,
) : Exception("Remote command failed with exit code ${exitCode ?: "unknown"}")
