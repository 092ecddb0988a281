/*
 * Checks and reads signed runner release metadata, and provides helpers for bounded asset reads
 * and SHA-256 hex digests. verifyRunnerReleaseMetadata caps input sizes first. It then decodes the
 * manifest and keyring through decodeStrict and checks the manifest fields with validateManifest.
 * Next it picks the manifest's signing key from the keyring and verifies the Ed25519 signature
 * over the raw manifest bytes. Every rejection is raised as a RunnerReleaseException carrying a
 * short error code.
 */
package app.zenlato.core.runner

import android.content.res.AssetManager
import app.zenlato.core.protocol.PROTOCOL_VERSION
import app.zenlato.core.protocol.ZenlatoJson
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import kotlinx.serialization.decodeFromString
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Returns the decoded manifest only after every check and the signature pass; any failure throws
 * instead of returning.
 */
fun verifyRunnerReleaseMetadata(
    manifestBytes: ByteArray,
    signature: ByteArray,
    keyringBytes: ByteArray,
    allowDevelopmentKeys: Boolean,
): RunnerReleaseManifest {
    // Sizes are checked before any UTF-8 or JSON decoding, so oversized input is never parsed. An
    // Ed25519 signature is always exactly 64 bytes.
    if (
        manifestBytes.size > MAX_MANIFEST_BYTES ||
        keyringBytes.size > MAX_KEYRING_BYTES ||
        signature.size != ED25519_SIGNATURE_BYTES
    ) {
        throw RunnerReleaseException("RUNNER_MANIFEST_INVALID", "Runner release metadata exceeds its size limit")
    }
    val manifest = decodeStrict<RunnerReleaseManifest>(manifestBytes, "Runner manifest")
    val keys = decodeStrict<RunnerKeyring>(keyringBytes, "Runner keyring")
    validateManifest(manifest)
    // A repeated id makes the id set smaller than the list, for example ids [a, b, a] give 2
    // against 3. This also guarantees that singleOrNull below finds at most one key.
    if (keys.formatVersion != 1 || keys.keys.map { it.id }.toSet().size != keys.keys.size) {
        throw RunnerReleaseException("RUNNER_KEYRING_INVALID", "Runner keyring is invalid")
    }
    val key = keys.keys.singleOrNull { it.id == manifest.signingKeyId }
        ?: throw RunnerReleaseException("RUNNER_SIGNING_KEY_UNKNOWN", "Runner manifest uses an unknown signing key")
    // Because && binds tighter than ||, a development key is rejected only when
    // allowDevelopmentKeys is false. Any environment other than the two named ones is always
    // rejected.
    if (
        key.algorithm != "ed25519" ||
        key.environment !in setOf("development", "production") ||
        key.environment == "development" && !allowDevelopmentKeys
    ) {
        throw RunnerReleaseException("RUNNER_SIGNING_KEY_REJECTED", "Runner manifest signing key is not allowed")
    }
    // Malformed Base64 becomes null instead of an exception. Ed25519 public keys are 32 bytes.
    val publicKey = runCatching { Base64.getDecoder().decode(key.publicKeyBase64) }.getOrNull()
    if (publicKey == null || publicKey.size != 32) {
        throw RunnerReleaseException("RUNNER_KEYRING_INVALID", "Runner signing public key is invalid")
    }
    val verifier = Ed25519Signer().apply {
        init(false, Ed25519PublicKeyParameters(publicKey, 0))
        // The signature covers the exact bytes received, not a re-encoding of the decoded
        // manifest.
        update(manifestBytes, 0, manifestBytes.size)
    }
    val verified = verifier.verifySignature(signature)
    // Runs before the result is checked, so the key copy is cleared whether or not verification
    // succeeds.
    publicKey.fill(0)
    if (!verified) {
        throw RunnerReleaseException("RUNNER_MANIFEST_SIGNATURE_INVALID", "Runner manifest signature is invalid")
    }
    return manifest
}

private fun validateManifest(manifest: RunnerReleaseManifest) {
    // Accepts forms such as "1.2.3", "1.2.3-rc.1" or "1.2.3+b.7", and rejects leading zeros such
    // as "01.2.3".
    val version = Regex("^(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)(?:-[0-9A-Za-z.-]+)?(?:\\+[0-9A-Za-z.-]+)?$")
    val build = Regex("^[A-Za-z0-9:._+-]{1,160}$")
    val keyId = Regex("^[a-z0-9][a-z0-9._-]{0,79}$")
    val fileName = Regex("^zenlato-runner-linux-(amd64|arm64)$")
    val sha256 = Regex("^[0-9a-f]{64}$")
    if (
        manifest.formatVersion != 1 ||
        !version.matches(manifest.releaseVersion) ||
        !build.matches(manifest.runnerBuild) ||
        manifest.protocolMin < 1 ||
        manifest.protocolMax < manifest.protocolMin ||
        PROTOCOL_VERSION !in manifest.protocolMin..manifest.protocolMax ||
        !keyId.matches(manifest.signingKeyId) ||
        runCatching { Instant.parse(manifest.createdAt) }.isFailure ||
        manifest.artifacts.isEmpty()
    ) {
        throw RunnerReleaseException("RUNNER_MANIFEST_INVALID", "Runner manifest metadata is invalid")
    }
    // Set.add returns false on a repeat, so one call both records and detects duplicates. With os
    // fixed to linux and only two arches allowed, at most two artifacts can pass.
    val targets = mutableSetOf<String>()
    val names = mutableSetOf<String>()
    manifest.artifacts.forEach { artifact ->
        if (
            artifact.os != "linux" ||
            artifact.arch !in setOf("amd64", "arm64") ||
            artifact.size !in 1L..MAX_RUNNER_BYTES ||
            !sha256.matches(artifact.sha256) ||
            !fileName.matches(artifact.fileName) ||
            !targets.add("${artifact.os}-${artifact.arch}") ||
            !names.add(artifact.fileName)
        ) {
            throw RunnerReleaseException("RUNNER_MANIFEST_INVALID", "Runner manifest contains an invalid artifact")
        }
    }
}

// Malformed UTF-8 is rejected rather than replaced before JSON decoding.
private inline fun <reified T> decodeStrict(bytes: ByteArray, label: String): T {
    // With REPORT set, bad byte sequences throw instead of being replaced with U+FFFD.
    val text = try {
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes)).toString()
    } catch (_: Exception) {
        throw RunnerReleaseException("RUNNER_MANIFEST_INVALID", "$label is not valid UTF-8")
    }
    return try {
        // Any decoding failure, such as a missing field or a wrong type, is mapped to the same
        // error code.
        ZenlatoJson.decodeFromString<T>(text)
    } catch (_: Exception) {
        throw RunnerReleaseException("RUNNER_MANIFEST_INVALID", "$label is not valid JSON")
    }
}

/**
 * Streams the asset in 16 KiB reads and throws as soon as the running total exceeds maximumBytes,
 * so an asset of exactly maximumBytes is still accepted.
 */
internal fun readBoundedAsset(assets: AssetManager, name: String, maximumBytes: Int): ByteArray =
    assets.open(name, AssetManager.ACCESS_STREAMING).use { input ->
        val output = ByteArrayOutputStream(minOf(maximumBytes, 32 * 1024))
        val buffer = ByteArray(16 * 1024)
        var total = 0
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            total += count
            if (total > maximumBytes) {
                // The read buffer is zeroed on both the failure path and the normal exit.
                buffer.fill(0)
                throw RunnerReleaseException("RUNNER_ARTIFACT_INVALID", "Bundled asset $name exceeds its size limit")
            }
            output.write(buffer, 0, count)
        }
        buffer.fill(0)
        output.toByteArray()
    }

/**
 * Produces lowercase hex, two characters per byte; "and 0xff" turns the signed byte -1 into 255,
 * giving "ff". The result is 64 characters, the shape the manifest's sha256 pattern requires.
 */
internal fun sha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }

/**
 * Byte limits used by the size checks: 64 KiB for the manifest and for the keyring, 64 MiB for
 * each runner artifact.
 */
internal const val MAX_MANIFEST_BYTES = 64 * 1024
internal const val MAX_KEYRING_BYTES = 64 * 1024
internal const val MAX_RUNNER_BYTES = 64 * 1024 * 1024
internal const val ED25519_SIGNATURE_BYTES = 64
