/*
 * Declares a serializable class with no properties, so its instances carry no data.
 */
package app.zenlato.core.runner

import kotlinx.serialization.Serializable

@Serializable
class EmptyParams
