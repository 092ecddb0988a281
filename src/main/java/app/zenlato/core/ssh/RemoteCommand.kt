/*
 * Builds the fixed shell command lines run on the remote host to prepare an inbox, inspect,
 * install, roll back or talk to the runner. Parameterized commands get their values only through
 * create, which rejects any argument not matching a strict pattern before it is pasted into the
 * command text.
 */
package app.zenlato.core.ssh

import kotlin.text.Regex

/** Closed, typed remote commands. No caller can submit an arbitrary script string. */
sealed class RemoteCommand private constructor(internal val value: String) {
    /**
     * umask 077 makes the created directories owner-only, and the output is two lines, os=<uname
     * -s> then arch=<uname -m>.
     */
    data object PrepareRunnerInbox : RemoteCommand(
        "umask 077 && mkdir -p \"\$HOME/.zenlato/inbox\" && " +
            "chmod 700 \"\$HOME/.zenlato\" \"\$HOME/.zenlato/inbox\" && " +
            "printf 'os=%s\\narch=%s\\n' \"\$(uname -s)\" \"\$(uname -m)\"",
    )

    data object InspectInstalledRunner : RemoteCommand("\"\$HOME/.zenlato/bin/zenlato-runner\" version")

    class InstallRunner private constructor(
        uploadId: String,
        expectedSha256: String,
    ) : RemoteCommand("\$HOME/.zenlato/inbox/zenlato-runner-$uploadId.new install --expected-sha256 $expectedSha256") {
        companion object {
            /**
             * Needs lowercase hex with version digit 7 and a variant digit of 8, 9, a or b.
             */
            private val uuidV7 = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-7[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$")
            private val sha256 = Regex("^[0-9a-f]{64}$")

            fun create(uploadId: String, expectedSha256: String): InstallRunner {
                require(uuidV7.matches(uploadId)) { "upload ID must be UUIDv7" }
                require(sha256.matches(expectedSha256)) { "expected SHA-256 must be lowercase hexadecimal" }
                return InstallRunner(uploadId, expectedSha256)
            }
        }
    }

    /**
     * Runs the kept previous binary, passing the hash the current one must have.
     */
    class RollbackRunner private constructor(
        expectedCurrentSha256: String,
    ) : RemoteCommand("\$HOME/.zenlato/bin/zenlato-runner.previous rollback --expected-current-sha256 $expectedCurrentSha256") {
        companion object {
            private val sha256 = Regex("^[0-9a-f]{64}$")

            fun create(expectedCurrentSha256: String): RollbackRunner {
                require(sha256.matches(expectedCurrentSha256)) { "expected SHA-256 must be lowercase hexadecimal" }
                return RollbackRunner(expectedCurrentSha256)
            }
        }
    }

    data object RunnerRpc : RemoteCommand("\$HOME/.zenlato/bin/zenlato-runner rpc")
}
