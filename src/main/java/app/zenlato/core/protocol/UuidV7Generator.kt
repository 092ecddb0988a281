/*
 * Builds request ids by filling 16 bytes from SecureRandom, overwriting bytes 0 to 5 with the
 * clock, forcing the version and variant bits, and printing lowercase hex in 8-4-4-4-12 groups.
 */
package app.zenlato.core.protocol

import java.security.SecureRandom

/**
 * Lowercase UUIDv7 request ids: 48 bits of Unix milliseconds, version 7, variant 10, random rest.
 */
class UuidV7Generator {
    private val random = SecureRandom()

    fun next(): String {
        val bytes = ByteArray(16).also(random::nextBytes)
        val millis = System.currentTimeMillis()
        // Big-endian: index 0 takes millis bits 47 to 40, and index 5 takes bits 7 to 0.
        for (index in 0 until 6) bytes[index] = (millis ushr (40 - 8 * index)).toByte()
        bytes[6] = (bytes[6].toInt() and 0x0f or 0x70).toByte()
        bytes[8] = (bytes[8].toInt() and 0x3f or 0x80).toByte()
        val hex = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        return listOf(hex.substring(0, 8), hex.substring(8, 12), hex.substring(12, 16), hex.substring(16, 20), hex.substring(20))
            .joinToString("-")
    }
}
