/*
 * Holds SSH login credentials for a username: a password, or an OpenSSH private key with an
 * optional passphrase.
 */
package app.zenlato.core.ssh

sealed interface SshAuthentication {
    val username: String

    class Password(override val username: String, val password: CharArray) : SshAuthentication
    class OpenSshPrivateKey(
        override val username: String,
        val privateKey: ByteArray,
        val passphrase: CharArray? = null,
    ) : SshAuthentication
}
