/*
 * Key function that returns null for every item it gets.
 */
package app.zenlato

object ServerListNullKey : (Any) -> Nothing? {
    override fun invoke(it: Any): Nothing? = null
}
