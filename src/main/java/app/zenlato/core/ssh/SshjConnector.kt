package app.zenlato.core.ssh

import app.zenlato.core.model.HostKeyPin
import app.zenlato.core.model.ServerEndpoint

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.schmizz.sshj.DefaultConfig
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.userauth.password.PasswordUtils

public class SshjConnector(
    private val connectTimeoutMillis: Int = 15_000,
    private val socketTimeoutMillis: Int = 30_000,
) : SshConnector {
    // The capturing verifier records the offered key and refuses it, so the connect attempt is expected to fail.
    override suspend fun inspectHostKey(endpoint: ServerEndpoint): HostKeyCandidate =
        withContext(Dispatchers.IO) {
            val verifier = CapturingHostKeyVerifier()
            val client = newClient()
            client.addHostKeyVerifier(verifier)
            try {
                client.connect(endpoint.host, endpoint.port)
                // The IllegalStateException thrown here also falls into the catch below, so a
                // captured key is still returned.
                error("Host key probe unexpectedly connected")
            } catch (error: Exception) {
                // A captured key means the expected refusal happened; with nothing captured, the
                // real connection error propagates.
                verifier.candidate ?: throw error
            } finally {
                client.closeQuietly()
            }
        }

    override suspend fun connect(
        endpoint: ServerEndpoint,
        hostKeyPin: HostKeyPin,
        authentication: SshAuthentication,
    ): SshSession = withContext(Dispatchers.IO) {
        // Credentials for a different user than the endpoint names are rejected before any network
        // work.
        require(authentication.username == endpoint.username) {
            "authentication username does not match endpoint"
        }
        val verifier = PinnedHostKeyVerifier(hostKeyPin)
        val client = newClient()
        client.addHostKeyVerifier(verifier)
        try {
            client.connect(endpoint.host, endpoint.port)
            authenticate(client, authentication)
            // Keepalives start only after authentication succeeds, every 30 seconds.
            client.connection.keepAlive.keepAliveInterval = 30
            SshjSession(client)
        } catch (error: Exception) {
            client.closeQuietly()
            // A rejected key means the server no longer matches the pin, so this is reported as
            // HostKeyChanged instead of the transport error it caused.
            verifier.rejectedCandidate?.let { throw HostKeyChanged(hostKeyPin, it) }
            throw error
        }
    }

    private fun newClient(): SSHClient {
        configureSshCryptoProvider()
        return SSHClient(DefaultConfig()).apply {
            connectTimeout = connectTimeoutMillis
            timeout = socketTimeoutMillis
        }
    }

    // Secret material is wiped after each attempt, whether or not it succeeded.
    private fun authenticate(client: SSHClient, authentication: SshAuthentication) {
        when (authentication) {
            is SshAuthentication.Password -> {
                val password = authentication.password.concatToString()
                try {
                    client.authPassword(authentication.username, password)
                } finally {
                    // The caller's array is wiped even on failure, so it cannot be reused for a
                    // retry.
                    authentication.password.fill('\u0000')
                }
            }

            is SshAuthentication.OpenSshPrivateKey -> {
                val keyText = authentication.privateKey.toString(Charsets.UTF_8)
                // The copy goes to the one-off finder; the caller's array and the copy are both
                // wiped below.
                val passphrase = authentication.passphrase?.copyOf()
                try {
                    val provider = client.loadKeys(
                        keyText,
                        null,
                        PasswordUtils.createOneOff(passphrase),
                    )
                    client.authPublickey(authentication.username, provider)
                } finally {
                    authentication.privateKey.fill(0)
                    authentication.passphrase?.fill('\u0000')
                    passphrase?.fill('\u0000')
                }
            }
        }
    }
}
