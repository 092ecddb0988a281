/*
 * Checks the SSH server form's host, port and username after trimming each, and returns a Chinese
 * error message per field. A NormalizedEndpoint is built only when every field passes. Host checks
 * run from coarse to fine, so each bad input gets the most specific hint. importEndpointFields
 * instead takes its endpoint straight from a pasted ssh command via parseSshDestination.
 */
package app.zenlato

const val DEFAULT_SSH_PORT_TEXT = "22"

fun validateEndpointFields(host: String, port: String, username: String): EndpointValidation {
    val normalizedHost = host.trim()
    val normalizedPort = port.trim()
    val normalizedUsername = username.trim()
    val errors = EndpointFieldErrors(
        host = validateHost(normalizedHost),
        username = validateUsername(normalizedUsername),
        port = validatePort(normalizedPort),
    )
    // Returning early keeps the toInt() below from ever seeing a port that validatePort rejected.
    if (errors.hasErrors) return EndpointValidation(errors = errors)
    return EndpointValidation(
        endpoint = NormalizedEndpoint(
            host = normalizeHost(normalizedHost),
            port = normalizedPort.toInt(),
            username = normalizedUsername,
        ),
        errors = errors,
    )
}

fun importEndpointFields(command: String): NormalizedEndpoint? {
    val destination = parseSshDestination(command) ?: return null
    return NormalizedEndpoint(destination.host, destination.port, destination.username)
}

private fun validateHost(value: String): String? = when {
    value.isEmpty() -> "请输入服务器地址，例如 example.com 或 203.0.113.10"
    // Input is already trimmed, so this only catches spaces or control characters inside the
    // address.
    value.any { it.isWhitespace() || it.isISOControl() } -> "服务器地址不能包含空格"
    '@' in value -> "这里只填地址，用户名请填在下面的“用户名”里"
    "//" in value || '/' in value -> "请去掉 http:// 等前缀，只填服务器地址"
    else -> {
        val host = normalizeHost(value)
        when {
            host.isEmpty() -> "请输入服务器地址"
            // Both brackets and IPv6 content are required, so "[example.com]" and "[::1" are
            // rejected.
            value.startsWith("[") ->
                if (value.endsWith("]") && isIPv6(host)) {
                    null
                } else {
                    "IPv6 地址请写成 [2001:db8::1] 的形式"
                }
            ':' in value ->
                if (isIPv6(value)) {
                    null
                } else {
                    "端口请填在下面的“端口”里，这里只填地址"
                }
            !isHostName(host) -> "服务器地址只能包含字母、数字、点和短横线"
            else -> null
        }
    }
}

private fun validatePort(value: String): String? = when {
    value.isEmpty() -> "请输入端口，通常是 $DEFAULT_SSH_PORT_TEXT"
    !value.all(Char::isDigit) -> "端口只能填数字，通常是 $DEFAULT_SSH_PORT_TEXT"
    // All digits but too large for Int, such as "99999999999", so toIntOrNull yields null.
    value.toIntOrNull() == null -> "端口只能填数字，通常是 $DEFAULT_SSH_PORT_TEXT"
    value.toInt() !in 1..65535 -> "端口范围是 1 到 65535"
    else -> null
}

private fun validateUsername(value: String): String? = when {
    value.isEmpty() -> "请输入登录服务器的用户名，例如 root"
    value.any { it.isWhitespace() || it.isISOControl() } -> "用户名不能包含空格"
    '@' in value || ':' in value -> "用户名不能包含 @ 或 :"
    else -> null
}

private fun normalizeHost(value: String): String = value.removeSurrounding("[", "]").trim()

/**
 * The host must be at most 253 characters and must start and end with a letter or digit.
 */
private fun isHostName(value: String): Boolean =
    value.length <= 253 &&
        Regex("^[A-Za-z0-9](?:[A-Za-z0-9._-]*[A-Za-z0-9])?$").matches(value)

/**
 * The host needs at least two colons and only hex digits, colons, dots or '%', so "::1" passes and
 * "1:2" fails.
 */
private fun isIPv6(value: String): Boolean {
    val host = normalizeHost(value)
    return host.count { it == ':' } >= 2 &&
        host.all { it.isDigit() || it in "abcdefABCDEF:.%" }
}
