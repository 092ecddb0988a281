/*
 * Exception carrying the host key candidate that awaits confirmation.
 */
package app.zenlato.core.ssh

class HostKeyConfirmationRequired(
    val candidate: HostKeyCandidate,
) : Exception("The server host key must be confirmed")
