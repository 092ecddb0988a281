package app.zenlato

/**
 * parseSshDestination only returns values with port 1..65535 and non-blank, whitespace-free
 * fields.
 */
internal data class SshDestination(
    val username: String,
    val host: String,
    val port: Int,
)
