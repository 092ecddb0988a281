/*
 * Maps each SSH secret kind to an internal fileName string.
 */
package app.zenlato.core.ssh

enum class SecretKind(internal val fileName: String) {
    PASSWORD("password"),
    PRIVATE_KEY("private-key"),
    PRIVATE_KEY_PASSPHRASE("private-key-passphrase"),
}
