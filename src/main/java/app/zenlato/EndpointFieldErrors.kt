/*
 * Holds an optional error string per endpoint field; null means that field has no error.
 */
package app.zenlato

data class EndpointFieldErrors(
  val host: String? = null,
  val port: String? = null,
  val username: String? = null,
) {
  val hasErrors: Boolean
    get() = host != null || port != null || username != null
}
