/*
 * Holds an exit code with raw stdout and stderr bytes; data-class equality compares these arrays
 * by reference.
 */
package app.zenlato.core.ssh

data class ExecResult(
    val exitCode: Int,
    val stdout: ByteArray,
    val stderr: ByteArray,
)
