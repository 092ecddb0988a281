/*
 * Keeps SSH secrets on disk, one file per server id and SecretKind, each sealed with AES-GCM under
 * one 256-bit Android Keystore key that masterKey fetches or creates on first use. put encrypts
 * the secret and writes it atomically, get checks the header and decrypts, and delete removes the
 * file. The server id and kind are bound in as associated data, so a file copied to another name
 * fails to decrypt. Every public method is synchronized on the instance.
 */
package app.zenlato.core.ssh

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class AndroidCredentialVault(context: Context) {
    /**
     * The no-backup directory keeps these files out of automatic backups.
     */
    private val root = File(context.noBackupFilesDir, "zenlato-secrets")
    private val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

    init {
        // mkdirs returns false when the directory already exists, so only a path that is still not
        // a directory is fatal.
        if (!root.mkdirs() && !root.isDirectory) error("credential directory is unavailable")
    }

    @Synchronized
    fun put(serverId: String, kind: SecretKind, secret: ByteArray) {
        serverId.validateServerId()
        require(secret.isNotEmpty()) { "secret is empty" }
        val aad = associatedData(serverId, kind)
        // No IV is passed because the key requires randomized encryption; the cipher chooses one,
        // and put reads it back from cipher.iv.
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.ENCRYPT_MODE, masterKey())
            updateAAD(aad)
        }
        val ciphertext = cipher.doFinal(secret)
        try {
            // Layout: MAGIC, IV length, IV, ciphertext with GCM tag.
            val payload = ByteArray(MAGIC.size + 1 + cipher.iv.size + ciphertext.size)
            MAGIC.copyInto(payload)
            payload[MAGIC.size] = cipher.iv.size.toByte()
            cipher.iv.copyInto(payload, MAGIC.size + 1)
            ciphertext.copyInto(payload, MAGIC.size + 1 + cipher.iv.size)
            writeAtomically(file(serverId, kind), payload)
            payload.fill(0)
        } finally {
            aad.fill(0)
            ciphertext.fill(0)
        }
    }

    @Synchronized
    fun get(serverId: String, kind: SecretKind): ByteArray? {
        serverId.validateServerId()
        val target = file(serverId, kind)
        // A missing file is the only case that yields null; a malformed or tampered file throws
        // instead.
        if (!target.isFile) return null

        val payload = AtomicFile(target).readFully()
        try {
            // A valid payload needs the magic, the length byte and at least a tag, so 20 bytes or
            // fewer is rejected before the IV length is read.
            require(payload.size > MAGIC.size + 1 + GCM_TAG_BYTES) { "credential payload is truncated" }
            require(payload.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) { "credential payload version is unsupported" }
            // The mask turns the signed byte into 0..255.
            val ivSize = payload[MAGIC.size].toInt() and 0xff
            require(ivSize in 12..16) { "credential IV is invalid" }
            val ciphertextOffset = MAGIC.size + 1 + ivSize
            // With a 12-byte IV the ciphertext starts at offset 16, so the file must hold at least
            // 32 bytes.
            require(payload.size >= ciphertextOffset + GCM_TAG_BYTES) { "credential payload is truncated" }

            val iv = payload.copyOfRange(MAGIC.size + 1, ciphertextOffset)
            val ciphertext = payload.copyOfRange(ciphertextOffset, payload.size)
            val aad = associatedData(serverId, kind)
            try {
                return Cipher.getInstance(TRANSFORMATION).run {
                    init(Cipher.DECRYPT_MODE, masterKey(), GCMParameterSpec(GCM_TAG_BYTES * 8, iv))
                    updateAAD(aad)
                    // A wrong key, altered bytes or a mismatched server id or kind fail the tag
                    // check and throw; the caller owns the returned plaintext.
                    doFinal(ciphertext)
                }
            } finally {
                iv.fill(0)
                ciphertext.fill(0)
                aad.fill(0)
            }
        } finally {
            payload.fill(0)
        }
    }

    @Synchronized
    fun delete(serverId: String, kind: SecretKind) {
        serverId.validateServerId()
        val target = file(serverId, kind)
        // Deleting an absent credential is a no-op.
        if (target.exists() && !target.delete()) error("credential could not be deleted")
    }

    private fun masterKey(): SecretKey {
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE).run {
            init(spec)
            generateKey()
        }
    }

    /**
     * Validated ids hold only hex digits and dashes, so the file name cannot escape root.
     */
    private fun file(serverId: String, kind: SecretKind) =
        File(root, "$serverId.${kind.fileName}.v1")

    private fun associatedData(serverId: String, kind: SecretKind) =
        "$serverId\u0000${kind.fileName}\u0000v1".toByteArray(Charsets.UTF_8)

    private fun String.validateServerId() {
        require(matches(SERVER_ID)) { "server id must be a lowercase UUID" }
    }

    private fun writeAtomically(target: File, payload: ByteArray) {
        val atomicFile = AtomicFile(target)
        val stream = atomicFile.startWrite()
        try {
            stream.write(payload)
            // Forces the bytes to storage before finishWrite lets the new file replace the old
            // one.
            stream.fd.sync()
            atomicFile.finishWrite(stream)
        } catch (error: Throwable) {
            // failWrite discards the partial file, so the previous version stays readable.
            atomicFile.failWrite(stream)
            throw error
        }
    }

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val KEY_ALIAS = "zenlato.ssh-credentials.v1"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val GCM_TAG_BYTES = 16
        val SERVER_ID = Regex("""^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$""")
        val MAGIC = byteArrayOf('C'.code.toByte(), 'S'.code.toByte(), 1)
    }
}
