/*
 * Connects to a stored server over SSH and brings it to a state the app can use. A new connection
 * authenticates with credentials read from the Android credential vault, then has the bundled
 * runner checked or installed, then asks the runner to inspect the remote system. Each step is
 * reported through the onStage callback. openReadyServer and withReadyServer get their connection
 * from ServerSessionManager, and isConnectionFailure decides when a failed block drops that
 * session.
 */
package app.zenlato

import android.content.Context

import app.zenlato.core.runner.BundledRunnerRelease
import app.zenlato.core.runner.ClientInfo
import app.zenlato.core.runner.RunnerClient
import app.zenlato.core.runner.RunnerInstaller
import app.zenlato.core.ssh.AndroidCredentialVault
import app.zenlato.core.ssh.SecretKind
import app.zenlato.core.ssh.SshAuthentication
import app.zenlato.core.ssh.SshjConnector

import java.io.IOException
import java.util.Locale

internal suspend fun openReadyServer(
  context: Context,
  server: StoredServer,
  onStage: (ServerConnectionStage) -> Unit = {},
): ReadyServerConnection = ServerSessionManager.connection(context, server, onStage)

// Drops the cached session when the block fails because the connection broke.
internal suspend fun <T> withReadyServer(
  context: Context,
  server: StoredServer,
  onStage: (ServerConnectionStage) -> Unit = {},
  block: suspend (ReadyServerConnection) -> T,
): T {
  val connection = ServerSessionManager.connection(context, server, onStage)
  return try {
    block(connection)
  } catch (error: Throwable) {
    // Only connection-level failures invalidate the session, while other errors leave it
    // registered; in both cases the original error is rethrown.
    if (error.isConnectionFailure()) ServerSessionManager.invalidate(server.endpoint.id, connection)
    throw error
  }
}

internal suspend fun openNewReadyServer(
  context: Context,
  server: StoredServer,
  onStage: (ServerConnectionStage) -> Unit,
): ReadyServerConnection {
  onStage(ServerConnectionStage.CONNECTING)
  val session = SshjConnector().connect(
    endpoint = server.endpoint,
    hostKeyPin = server.hostKeyPin,
    authentication = loadAuthentication(context, server),
  )
  // Once the session is open, any later failure closes it before rethrowing, so a session whose
  // runner setup failed halfway is not left open.
  return try {
    val runner = RunnerClient(session)
    onStage(ServerConnectionStage.PREPARING_RUNNER)
    val release = BundledRunnerRelease.load(context.assets, BuildConfig.DEBUG)
    val installation = RunnerInstaller(session, release).ensureReady(
      ClientInfo(
        platform = "android",
        appVersion = BuildConfig.VERSION_NAME,
        buildNumber = BuildConfig.VERSION_CODE.toString(),
      ),
    )
    // Stages are reported in the fixed order CONNECTING, PREPARING_RUNNER, INSPECTING_SYSTEM, and
    // the last one comes before the system inspection call.
    onStage(ServerConnectionStage.INSPECTING_SYSTEM)
    ReadyServerConnection(
      session = session,
      client = runner,
      installation = installation,
      system = runner.inspectSystem(),
    )
  } catch (error: Throwable) {
    session.close()
    throw error
  }
}

// Walks the cause chain looking for I/O or SSH transport errors, or messages that indicate a dropped link.
fun Throwable.isConnectionFailure(): Boolean =
  generateSequence(this) { it.cause }.any { error ->
    val message = (error.message ?: "").lowercase(Locale.ROOT)
    // Transport classes are matched by simple name, so nested causes count too; an IOException
    // wrapped inside a RuntimeException still makes this true.
    error is IOException ||
      error.javaClass.simpleName == "SSHException" ||
      error.javaClass.simpleName == "TransportException" ||
      listOf(
        "not connected",
        "connection closed",
        "connection reset",
        "broken pipe",
        "closed channel",
        "transport closed",
      ).any { message.contains(it) }
  }

private fun loadAuthentication(
  context: Context,
  server: StoredServer,
): SshAuthentication {
  val vault = AndroidCredentialVault(context)
  // Any authentication kind other than "password" goes down the private-key path.
  return if (server.authenticationKind == "password") {
    val secret = vault.get(server.endpoint.id, SecretKind.PASSWORD)
      ?: throw CredentialLoadException("SSH password is missing")
    try {
      SshAuthentication.Password(server.endpoint.username, String(secret, Charsets.UTF_8).toCharArray())
    } finally {
      // The raw password bytes are zeroed even when the conversion throws, and only the char array
      // is handed on.
      secret.fill(0)
    }
  } else {
    val privateKey = vault.get(server.endpoint.id, SecretKind.PRIVATE_KEY)
      ?: throw CredentialLoadException("SSH private key is missing")
    val passphraseBytes = vault.get(server.endpoint.id, SecretKind.PRIVATE_KEY_PASSPHRASE)
    val passphrase = passphraseBytes?.let { String(it, Charsets.UTF_8).toCharArray() }
    // The passphrase is optional: if it is absent, passphrase stays null; if it is present, its
    // bytes are wiped after conversion.
    passphraseBytes?.fill(0)
    SshAuthentication.OpenSshPrivateKey(
      username = server.endpoint.username,
      privateKey = privateKey,
      passphrase = passphrase,
    )
  }
}
