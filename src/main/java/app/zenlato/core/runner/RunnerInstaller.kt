/*
 * Makes sure the remote server runs a usable runner, installing the bundled artifact only when
 * needed. ensureReady first tries a handshake and keeps the existing runner if it speaks the
 * current protocol and is newer than, or the same build as, the bundled release. Otherwise it
 * refuses to replace a newer installed version and inspects the server's OS and CPU. It then
 * uploads the matching artifact to an inbox path, runs the bootstrap install command and verifies
 * the new runner by handshake, rolling back when a previous install is available. Both paths end
 * with a background-execution self-test that polls while the runner reports it pending, for up to
 * 20 seconds.
 */
package app.zenlato.core.runner

import app.zenlato.core.protocol.PROTOCOL_VERSION
import app.zenlato.core.protocol.ProtocolException
import app.zenlato.core.protocol.UuidV7Generator
import app.zenlato.core.protocol.ZenlatoJson
import app.zenlato.core.ssh.RemoteCommand
import app.zenlato.core.ssh.SshCommandException
import app.zenlato.core.ssh.SshSession
import kotlinx.coroutines.delay

/**
 * Matches a whole line such as "zenlato-runner 1.2.0 (abc)". The version has no spaces, and the
 * bracketed part has no parentheses or line breaks.
 */
private val installedVersionPattern = Regex(
    "^zenlato-runner ([^ ]+) \\(([^()\\r\\n]+)\\)$",
)

// Compares dot-separated prerelease identifiers; numeric identifiers sort before alphanumeric ones.
internal fun comparePrerelease(left: String, right: String): Int {
    // Identifiers are compared pairwise; for "alpha.1" against "alpha.beta", "alpha" matches, then
    // "1" is numeric and "beta" is not, so the result is -1.
    val leftIdentifiers = left.split('.')
    val rightIdentifiers = right.split('.')
    for (index in 0 until minOf(leftIdentifiers.size, rightIdentifiers.size)) {
        val leftValue = leftIdentifiers[index]
        val rightValue = rightIdentifiers[index]
        if (leftValue == rightValue) continue
        // An empty identifier, as in "a..b", counts as numeric because all() is true on an empty
        // string.
        val leftNumeric = leftValue.all(Char::isDigit)
        val rightNumeric = rightValue.all(Char::isDigit)
        return when {
            // Numeric identifiers are compared without parsing, so very long digit strings cannot
            // overflow.
            leftNumeric && rightNumeric -> compareValuesByLengthThenLexically(leftValue, rightValue)
            leftNumeric -> -1
            rightNumeric -> 1
            else -> leftValue.compareTo(rightValue)
        }
    }
    // When all shared identifiers match, the longer list sorts higher, so "alpha" is less than
    // "alpha.1".
    return leftIdentifiers.size.compareTo(rightIdentifiers.size)
}

/**
 * For "9" against "10", the lengths 1 and 2 give -1; equal lengths fall back to lexical order,
 * which matches numeric order for digit strings of the same length.
 */
private fun compareValuesByLengthThenLexically(left: String, right: String): Int =
    left.length.compareTo(right.length)
        .takeIf { it != 0 } ?: left.compareTo(right)

/**
 * The private primary constructor holds the manifest and an artifact provider; the public
 * constructors supply them either from a bundled release or as explicit values.
 */
class RunnerInstaller private constructor(
    private val ssh: SshSession,
    private val releaseManifest: RunnerReleaseManifest,
    private val artifactProvider: (os: String, arch: String) -> VerifiedRunnerArtifact,
    private val requestIds: UuidV7Generator,
) {
    // Both the manifest and the artifact lookup come from one BundledRunnerRelease.
    constructor(
        ssh: SshSession,
        release: BundledRunnerRelease,
        requestIds: UuidV7Generator = UuidV7Generator(),
    ) : this(
        ssh = ssh,
        releaseManifest = release.manifest,
        artifactProvider = release::artifactFor,
        requestIds = requestIds,
    )

    // Test hook; the Unit parameter keeps its signature apart from the private primary constructor.
    constructor(
        ssh: SshSession,
        releaseManifest: RunnerReleaseManifest,
        artifactProvider: (os: String, arch: String) -> VerifiedRunnerArtifact,
        requestIds: UuidV7Generator = UuidV7Generator(),
        testOnly: Unit = Unit,
    ) : this(ssh, releaseManifest, artifactProvider, requestIds)

    // One RunnerClient and id generator serve the probe handshake, the post-install handshake and
    // the self-test.
    suspend fun ensureReady(clientInfo: ClientInfo): RunnerInstallationResult {
        val runner = RunnerClient(ssh, requestIds)
        // Any failure of the first handshake is swallowed and leads to installation rather than an
        // error.
        runCatching { runner.handshake(clientInfo) }.getOrNull()?.let { existing ->
            if (existing.shouldKeepInstalled()) {
                return finishBackgroundSelfTest(
                    runner = runner,
                    handshake = existing,
                    installedOrUpdated = false,
                    clientInfo = clientInfo,
                )
            }
        }
        // Reached when there is no usable runner or it is not worth keeping; it can still throw
        // and stop the install.
        rejectIncompatibleDowngrade()

        val profile = prepareAndInspect()
        val artifact = artifactProvider(profile.os, profile.arch)
        // The same id names the inbox file and is passed to InstallRunner, tying the upload to
        // that install command.
        val installId = requestIds.next()
        val inboxPath = ".zenlato/inbox/zenlato-runner-$installId.new"
        try {
            // 0b111_000_000 is octal 700: read, write and execute for the owner only.
            ssh.upload(artifact.bytes, inboxPath, 0b111_000_000)
            val response = executeBootstrap(
                RemoteCommand.InstallRunner.create(
                    installId,
                    artifact.metadata.sha256,
                ),
            )
            val handshake = try {
                runner.handshake(clientInfo)
            } catch (cause: Exception) {
                // Rollback is tried only when the install reported a previous runner, and its own
                // failure is ignored so that the handshake error is the one thrown.
                if (response.result?.previousAvailable == true) {
                    runCatching {
                        executeBootstrap(RemoteCommand.RollbackRunner.create(artifact.metadata.sha256))
                    }
                }
                throw RunnerInstallException("RUNNER_HANDSHAKE_FAILED", "handshake", "Runner installation completed but handshake failed", cause)
            }
            // The build must match the artifact exactly; a different build with a successful
            // handshake still goes through the same rollback path.
            if (handshake.runnerBuild != artifact.runnerBuild) {
                if (response.result?.previousAvailable == true) {
                    runCatching {
                        executeBootstrap(RemoteCommand.RollbackRunner.create(artifact.metadata.sha256))
                    }
                }
                throw RunnerInstallException("RUNNER_BUILD_MISMATCH", "handshake", "Installed Runner build does not match the signed manifest")
            }
            // Reached only after a verified install, so installedOrUpdated is true.
            return finishBackgroundSelfTest(
                runner = runner,
                handshake = handshake,
                installedOrUpdated = true,
                clientInfo = clientInfo,
            )
        } finally {
            // The artifact bytes are zeroed on every exit path, so any later reader of the same
            // array sees only zeros.
            artifact.bytes.fill(0)
        }
    }

    private fun HandshakeResult.shouldKeepInstalled(): Boolean {
        // A protocol mismatch forces a reinstall whatever the version; an unparseable version does
        // the same.
        if (selectedProtocol != PROTOCOL_VERSION) return false
        val installed = SemanticVersion.parse(runnerVersion) ?: return false
        val bundled = SemanticVersion.parse(releaseManifest.releaseVersion) ?: return false
        // For example, installed 1.3.0 against bundled 1.2.0 is kept, 1.2.0 against 1.2.0 is kept
        // only if the builds match, and 1.1.0 is replaced.
        return installed > bundled ||
            (installed == bundled && runnerBuild == releaseManifest.runnerBuild)
    }

    // Catches a newer runner that exists on disk even though the earlier handshake could not use
    // it.
    private suspend fun rejectIncompatibleDowngrade() {
        val execution = ssh.execute(
            RemoteCommand.InspectInstalledRunner,
            ByteArray(0),
            10_000L,
            4096,
            16_384,
        )
        // Any nonzero exit lets installation go ahead without a version check.
        if (execution.exitCode != 0) return
        // The whole trimmed output must match the pattern; only the first group, the version, is
        // used.
        val match = installedVersionPattern.matchEntire(execution.stdout.decodeUtf8Strict().trim())
            ?: throw RunnerInstallException("RUNNER_VERSION_INVALID", "inspect-installed", "Installed Runner returned an invalid version")
        val installed = SemanticVersion.parse(match.groupValues[1])
            ?: throw RunnerInstallException("RUNNER_VERSION_INVALID", "inspect-installed", "Installed Runner version is invalid")
        val bundled = SemanticVersion.parse(releaseManifest.releaseVersion)
            ?: throw RunnerInstallException("RUNNER_MANIFEST_INVALID", "inspect-installed", "Bundled Runner version is invalid")
        // Only a strictly newer installed version blocks; equal or older ones are replaced.
        if (installed > bundled) {
            throw RunnerInstallException("RUNNER_DOWNGRADE_BLOCKED", "inspect-installed", "The server has a newer Runner that this app cannot safely replace")
        }
    }

    private suspend fun prepareAndInspect(): ServerSystemProfile {
        val execution = ssh.execute(
            RemoteCommand.PrepareRunnerInbox,
            ByteArray(0),
            15_000L,
            4096,
            16_384,
        )
        if (execution.exitCode != 0) {
            throw SshCommandException(execution.exitCode, execution.stderr)
        }
        // Blank lines are dropped before parsing.
        val lines = execution.stdout.decodeUtf8Strict().lineSequence()
            .filter { it.isNotEmpty() }
            .toList()
        val values = lines.associate { line ->
            val separator = line.indexOf('=')
            // Rejects a line with no '=', an '=' first (empty key) or an '=' last (empty value);
            // the first '=' splits, so a value may itself contain '='.
            if (separator <= 0 || separator == line.lastIndex) {
                throw RunnerInstallException("SERVER_INSPECTION_FAILED", "inspect", "Server inspection returned malformed output")
            }
            line.substring(0, separator) to line.substring(separator + 1)
        }
        // The line count is checked as well as the keys because associate keeps only the last
        // value of a repeated key, so three lines with "os" twice would otherwise pass.
        if (lines.size != 2 || values.keys != setOf("os", "arch")) {
            throw RunnerInstallException("SERVER_INSPECTION_FAILED", "inspect", "Server inspection returned unexpected fields")
        }
        // The kernel name must be exactly "Linux" (case-sensitive), while the returned profile
        // uses lowercase "linux".
        if (values["os"] != "Linux") {
            throw RunnerInstallException("SERVER_ENVIRONMENT_UNSUPPORTED", "inspect", "Only Linux servers are supported")
        }
        // Both spellings of each architecture are mapped to amd64 or arm64 for the artifact
        // lookup.
        val arch = when (values["arch"]) {
            "x86_64", "amd64" -> "amd64"
            "aarch64", "arm64" -> "arm64"
            else -> throw RunnerInstallException("SERVER_ENVIRONMENT_UNSUPPORTED", "inspect", "The server CPU architecture is not supported")
        }
        return ServerSystemProfile(os = "linux", arch = arch)
    }

    // Runs an install or rollback command and requires a well-formed JSON reply that reports ok
    // and includes a result.
    private suspend fun executeBootstrap(command: RemoteCommand): BootstrapResponse {
        val execution = ssh.execute(
            command,
            ByteArray(0),
            45_000L,
            MAX_BOOTSTRAP_RESPONSE_BYTES,
            MAX_BOOTSTRAP_RESPONSE_BYTES,
        )
        if (execution.exitCode != 0) {
            throw SshCommandException(execution.exitCode, execution.stderr)
        }
        val response = try {
            ZenlatoJson.decodeFromString(BootstrapResponse.serializer(), execution.stdout.decodeUtf8Strict())
        } catch (cause: Exception) {
            throw RunnerInstallException("RUNNER_INSTALL_RESPONSE_INVALID", "activate", "Runner installer returned an invalid response", cause)
        }
        if (!response.ok) {
            val error = response.error
                ?: throw RunnerInstallException("RUNNER_INSTALL_RESPONSE_INVALID", "activate", "Runner installer failure omitted its error")
            // The installer's own code and stage are passed on, so callers see where on the server
            // it failed.
            throw RunnerInstallException(error.code, error.details.stage, error.message)
        }
        // Guarantees callers a non-null result on success.
        if (response.result == null) {
            throw RunnerInstallException("RUNNER_INSTALL_RESPONSE_INVALID", "activate", "Runner installer success omitted its result")
        }
        return response
    }

    private suspend fun finishBackgroundSelfTest(
        runner: RunnerClient,
        handshake: HandshakeResult,
        installedOrUpdated: Boolean,
        clientInfo: ClientInfo,
    ): RunnerInstallationResult {
        // No self-test runs when the handshake already reports readiness; the strategy is then
        // null.
        if (handshake.backgroundExecutionReady) {
            return RunnerInstallationResult(handshake, installedOrUpdated, null)
        }
        val start = runner.startBackgroundTest()
        // The deadline is 20 seconds from now on the monotonic clock, and it is checked only after
        // a pending response.
        val deadline = System.nanoTime() + 20_000_000_000L
        // The first wait follows the runner's hint clamped to 100–5,000 ms; a hint of 0 waits 100
        // ms and a hint of 30,000 waits 5,000 ms.
        delay(start.verifyAfterMs.toLong().coerceIn(100L, 5_000L))
        // Poll while the runner reports the test as pending and the deadline has not passed.
        while (true) {
            try {
                // A result that is not ready ends at once with BACKGROUND_TEST_FAILED; a ready one
                // triggers a fresh handshake so the returned fields reflect the test.
                val verified = runner.verifyBackgroundTest(start.testId)
                if (!verified.backgroundExecutionReady) {
                    throw RunnerInstallException("BACKGROUND_TEST_FAILED", "background-test", "Runner background execution is not ready")
                }
                val refreshed = runner.handshake(clientInfo)
                return RunnerInstallationResult(refreshed, installedOrUpdated, verified.backgroundExecutionStrategy)
            } catch (error: ProtocolException) {
                // Only a retryable BACKGROUND_TEST_PENDING before the deadline is retried, every
                // 200 ms; other errors propagate, and so does the RunnerInstallException above,
                // which is not a ProtocolException.
                if (error.code != "BACKGROUND_TEST_PENDING" || !error.retryable || System.nanoTime() >= deadline) {
                    throw error
                }
                delay(200L)
            }
        }
    }
}

/**
 * Passed as both size arguments to ssh.execute in executeBootstrap; 256 * 1024 is 262,144 bytes.
 */
private const val MAX_BOOTSTRAP_RESPONSE_BYTES = 256 * 1024
