/*
 * Groups a host, port and username into one value compared by content.
 */
package app.zenlato

data class NormalizedEndpoint(val host: String, val port: Int, val username: String)
