/*
 * Key function that returns null for every item it is given.
 */
package app.zenlato

internal object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
