package app.zenlato

// Resolves the content type of the item at a lazy list index.
class ItemContentTypeAccessor(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * A null from contentType is passed through; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
