/*
 * Turns typed text into a username, host and port, or null when the text cannot be read one way
 * only. parseSshDestination handles an ssh URI through parseSshUri and sends both the bare and the
 * ssh-command forms to parseUserAtHost. Every path ends in validDestination, and the port defaults
 * to 22.
 */
package app.zenlato

import java.net.URI

internal data class SshDestination(
    val username: String,
    val host: String,
    val port: Int,
)

/**
 * Group 1 is the user, group 2 a bracketed host such as [::1], group 3 a host without colons and
 * group 4 optional port digits; "alice@box:2222" gives alice, box and 2222.
 */
private val USER_AT_HOST = Regex("^([^@\\s]+)@(?:\\[([^]]+)]|([^:\\s]+))(?::([0-9]+))?$")

/**
 * Accepts an `ssh://` URI, a plain `user@host[:port]`, or an `ssh [-p port] user@host` command line.
 */
internal fun parseSshDestination(input: String): SshDestination? {
    val value = input.trim()
    if (value.isEmpty()) return null
    if (value.startsWith("ssh://", ignoreCase = true)) return parseSshUri(value)

    val tokens = value.split(Regex("\\s+"))
    /**
     * Text whose first token is not exactly "ssh" is parsed as user@host.
     */
    if (tokens.firstOrNull() != "ssh") return parseUserAtHost(value, null)

    var explicitPort: Int? = null
    var destination: String? = null
    var index = 1
    while (index < tokens.size) {
        when (val token = tokens[index]) {
            "-p" -> {
                // A missing or non-numeric value after -p rejects the input; "ssh -p 2200 bob@box"
                // yields port 2200.
                explicitPort = tokens.getOrNull(index + 1)?.toIntOrNull() ?: return null
                index += 2
            }
            else -> {
                // Any other option, or a second destination token, returns null.
                if (token.startsWith("-") || destination != null) return null
                destination = token
                index += 1
            }
        }
    }
    return destination?.let { parseUserAtHost(it, explicitPort) }
}

private fun parseSshUri(value: String): SshDestination? {
    val uri = runCatching { URI(value) }.getOrNull() ?: return null
    if (!uri.scheme.equals("ssh", ignoreCase = true)) return null
    // A password in the user info, as in user:pass, is rejected.
    val userInfo = uri.userInfo?.takeIf { it.isNotBlank() && !it.contains(':') } ?: return null
    val host = uri.host?.takeIf(String::isNotBlank) ?: return null
    if (uri.query != null || uri.fragment != null || uri.path !in listOf("", null)) return null
    val port = if (uri.port == -1) 22 else uri.port
    return validDestination(userInfo, host.removeSurrounding("[", "]"), port)
}

private fun parseUserAtHost(value: String, explicitPort: Int?): SshDestination? {
    val match = USER_AT_HOST.matchEntire(value) ?: return null
    val username = match.groupValues[1]
    val host = match.groupValues[2].ifBlank { match.groupValues[3] }
    val embeddedPort = match.groupValues[4].takeIf(String::isNotEmpty)?.toIntOrNull()
    // A port given both through -p and after a colon is ambiguous, so null.
    if (explicitPort != null && embeddedPort != null) return null
    return validDestination(username, host, explicitPort ?: embeddedPort ?: 22)
}

/**
 * Trims both strings, then returns null for an empty value, inner whitespace, control characters,
 * or a port such as 0 or 70000.
 */
private fun validDestination(username: String, host: String, port: Int): SshDestination? {
    val destination = SshDestination(username.trim(), host.trim(), port)
    return destination.takeIf {
        it.username.isNotEmpty() && it.host.isNotEmpty() && it.port in 1..65535 &&
            it.username.none(Char::isWhitespace) && it.host.none(Char::isWhitespace) &&
            it.username.none(Char::isISOControl) && it.host.none(Char::isISOControl)
    }
}
