/*
 * Opens SSH connections through sshj in two ways: a probe that captures the host key a server
 * offers without logging in, and a full connect that checks the key against a pin, authenticates,
 * and wraps the client in a session. Both run on the IO dispatcher with a fresh client built with
 * the configured timeouts, and a client that does not become a session is closed quietly. A
 * connect whose verifier rejected a key fails as HostKeyChanged. Helpers check upload paths under
 * .zenlato and read remote streams with byte limits, throwing SSHException rather than buffering
 * without bound.
 */
package app.zenlato.core.ssh

import app.zenlato.core.model.HostKeyPin
import app.zenlato.core.model.ServerEndpoint

import java.io.ByteArrayOutputStream
import java.io.InputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.schmizz.sshj.DefaultConfig
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.common.SSHException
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
                // The IllegalStateException from error() is caught just below, so a key recorded
                // during a successful connect is still returned.
                error("Host key probe unexpectedly connected")
            } catch (error: Exception) {
                // Whatever exception ended the attempt, a captured key wins; with none (for
                // example an unreachable host) the original failure propagates.
                verifier.candidate ?: throw error
            } finally {
                // Runs on both the returning and the throwing path, so the probe client is never
                // kept.
                client.closeQuietly()
            }
        }

    override suspend fun connect(
        endpoint: ServerEndpoint,
        hostKeyPin: HostKeyPin,
        authentication: SshAuthentication,
    ): SshSession = withContext(Dispatchers.IO) {
        // Fails with IllegalArgumentException before any network work is done.
        require(authentication.username == endpoint.username) {
            "authentication username does not match endpoint"
        }
        val verifier = PinnedHostKeyVerifier(hostKeyPin)
        val client = newClient()
        client.addHostKeyVerifier(verifier)
        try {
            client.connect(endpoint.host, endpoint.port)
            authenticate(client, authentication)
            // Set only after authentication succeeds; sshj counts this interval in seconds.
            client.connection.keepAlive.keepAliveInterval = 30
            // The open client now belongs to the session and is deliberately not closed here.
            SshjSession(client)
        } catch (error: Exception) {
            client.closeQuietly()
            // A recorded rejection replaces the transport error, so a changed host key is reported
            // as such and not as a generic connect failure.
            verifier.rejectedCandidate?.let { throw HostKeyChanged(hostKeyPin, it) }
            throw error
        }
    }

    private fun newClient(): SSHClient {
        configureSshCryptoProvider()
        return SSHClient(DefaultConfig()).apply {
            connectTimeout = connectTimeoutMillis
            // Socket read timeout in milliseconds, separate from the connect timeout above.
            timeout = socketTimeoutMillis
        }
    }

    // Secret material is wiped after each attempt, whether or not it succeeded.
    private fun authenticate(client: SSHClient, authentication: SshAuthentication) {
        when (authentication) {
            is SshAuthentication.Password -> {
                // The char array is zeroed in the finally block even when authPassword throws.
                val password = authentication.password.concatToString()
                try {
                    client.authPassword(authentication.username, password)
                } finally {
                    authentication.password.fill('\u0000')
                }
            }

            is SshAuthentication.OpenSshPrivateKey -> {
                val keyText = authentication.privateKey.toString(Charsets.UTF_8)
                // The copy is the array handed to the one-off password finder; both it and the
                // caller's array are zeroed afterwards.
                val passphrase = authentication.passphrase?.copyOf()
                try {
                    // The public key argument is null, so only the private key text and passphrase
                    // are used.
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

/**
 * Only relative paths like ".zenlato/x/y" pass; ".zenlato/../x", ".zenlato/" and "/.zenlato/x"
 * fail.
 */
internal fun requireValidZenlatoPath(remotePath: String) {
    require('\u0000' !in remotePath) { "remote upload path contains NUL" }
    require('\\' !in remotePath) { "remote upload path contains backslash" }
    // split keeps empty pieces, so a leading slash makes the first component empty and doubled or
    // trailing slashes yield an empty later component, and each case fails below.
    val components = remotePath.split('/')
    // At least two components are needed, so ".zenlato" on its own is refused.
    require(
        components.size >= 2 &&
            components.first() == ".zenlato" &&
            components.drop(1).all { it.isNotEmpty() && it != "." && it != ".." },
    ) { "remote upload path is outside the Zenlato directory" }
}

internal fun InputStream.readBounded(maximumBytes: Int): ByteArray {
    require(maximumBytes > 0)
    // Initial capacity is capped at 32,768 bytes, so a large limit does not pre-allocate its full
    // size.
    val output = ByteArrayOutputStream(minOf(maximumBytes, 32_768))
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    var total = 0
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        total += read
        // Checked before writing, so at most maximumBytes are kept: with a limit of 10, reads of 8
        // then 5 reach 13 and throw without storing the second chunk; exactly 10 passes.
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
    while (true) {
        // End of stream with nothing buffered returns null; a final line lacking '\n' is still
        // returned.
        when (val next = read()) {
            -1 -> return if (output.size() == 0) null else output.toByteArray()
            '\n'.code -> return output.toByteArray().let { bytes ->
                if (bytes.lastOrNull() == '\r'.code.toByte()) bytes.copyOf(bytes.size - 1) else bytes
            }

            else -> {
                // The '\r' counts toward the limit before it is stripped: with a limit of 3,
                // "abc\n" passes but "abc\r\n" throws on the '\r'.
                if (output.size() >= maximumBytes) {
                    throw SSHException("Remote line exceeds $maximumBytes bytes")
                }
                output.write(next)
            }
        }
    }
}

internal fun SSHClient.closeQuietly() {
    // Each step has its own runCatching, so a failed disconnect still lets close run, and all
    // errors are swallowed.
    runCatching { if (isConnected) disconnect() }
    runCatching { close() }
}
