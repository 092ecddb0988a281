package app.zenlato

// Default per-item value for lazy list items: always null.
object DefaultItemKey : (Any?) -> Any? {
    /**
     * Ignores the item, so every item gets the same null.
     */
    override fun invoke(item: Any?): Any? = null
}
