package app.zenlato

// Resolves the key of the item at a lazy list index.
class ItemKeyAccessor(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * An index outside items throws from the list lookup before key runs.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
