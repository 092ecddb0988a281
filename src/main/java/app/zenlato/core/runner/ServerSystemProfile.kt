package app.zenlato.core.runner

/**
 * The server's operating system and CPU architecture, in the spelling of the release manifest.
 */
data class ServerSystemProfile(val os: String, val arch: String)
