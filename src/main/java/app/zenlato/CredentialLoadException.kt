/*
 * Exception type carrying only a message, with no cause attached.
 */
package app.zenlato

internal class CredentialLoadException(message: String) : Exception(message)
