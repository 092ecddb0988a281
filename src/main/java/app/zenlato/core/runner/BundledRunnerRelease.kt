/*
 * Loads a runner release description from app assets and hands out checked runner binaries. load
 * reads manifest.json, manifest.sig and keyring.json under size caps, rejects a signature of the
 * wrong length, and keeps the manifest returned by verifyRunnerReleaseMetadata. artifactFor picks
 * the one artifact entry for an os/arch pair and reads its asset. It accepts the asset only if its
 * byte count and SHA-256 hex digest match that entry. The private constructor leaves load as the
 * only way to build an instance.
 */
package app.zenlato.core.runner

import android.content.res.AssetManager
import java.io.IOException
import java.security.MessageDigest

class BundledRunnerRelease private constructor(
    val manifest: RunnerReleaseManifest,
    private val assets: AssetManager,
) {
    fun artifactFor(os: String, arch: String): VerifiedRunnerArtifact {
        // singleOrNull yields null both when no entry matches and when several do, so duplicate
        // os/arch entries also fail as unsupported.
        val metadata = manifest.artifacts.singleOrNull { it.os == os && it.arch == arch }
            ?: throw RunnerReleaseException(
                "SERVER_ENVIRONMENT_UNSUPPORTED",
                "No bundled Runner supports $os-$arch",
            )
        // Artifacts are read with a 64 MiB upper bound.
        val bytes = readBoundedAsset(assets, metadata.fileName, MAX_RUNNER_BYTES)
        if (bytes.size.toLong() != metadata.size) {
            // The rejected bytes are wiped before throwing, as on the hash failure below.
            bytes.fill(0)
            throw RunnerReleaseException(
                "RUNNER_ARTIFACT_INVALID",
                "Bundled Runner size does not match its manifest",
            )
        }
        val actualHash = sha256(bytes)
        // Both digests are compared as ASCII text, so the manifest's hex string must match
        // sha256's output exactly, letter case included.
        val actualBytes = actualHash.toByteArray(Charsets.US_ASCII)
        val expectedBytes = metadata.sha256.toByteArray(Charsets.US_ASCII)
        // Constant-time comparison of the hex digests.
        if (!MessageDigest.isEqual(actualBytes, expectedBytes)) {
            bytes.fill(0)
            throw RunnerReleaseException(
                "RUNNER_ARTIFACT_INVALID",
                "Bundled Runner SHA-256 does not match its manifest",
            )
        }
        return VerifiedRunnerArtifact(
            releaseVersion = manifest.releaseVersion,
            runnerBuild = manifest.runnerBuild,
            metadata = metadata,
            bytes = bytes,
        )
    }

    companion object {
        @Throws(RunnerReleaseException::class, IOException::class)
        fun load(
            assets: AssetManager,
            allowDevelopmentKeys: Boolean,
        ): BundledRunnerRelease {
            val manifestBytes = readBoundedAsset(
                assets,
                "manifest.json",
                MAX_MANIFEST_BYTES,
            )
            // The manifest signature must be exactly 64 bytes.
            val signature = readBoundedAsset(assets, "manifest.sig", ED25519_SIGNATURE_BYTES)
            if (signature.size != ED25519_SIGNATURE_BYTES) {
                throw RunnerReleaseException(
                    "RUNNER_MANIFEST_INVALID",
                    "Runner manifest signature has an invalid size",
                )
            }
            val keyringBytes = readBoundedAsset(assets, "keyring.json", MAX_KEYRING_BYTES)
            val manifest = verifyRunnerReleaseMetadata(
                manifestBytes = manifestBytes,
                signature = signature,
                keyringBytes = keyringBytes,
                allowDevelopmentKeys = allowDevelopmentKeys,
            )
            return BundledRunnerRelease(manifest, assets)
        }
    }
}
