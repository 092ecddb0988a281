/*
 * Pairs an optional normalized endpoint with the per-field errors from validating it.
 */
package app.zenlato

data class EndpointValidation(
  val endpoint: NormalizedEndpoint? = null,
  val errors: EndpointFieldErrors,
)
