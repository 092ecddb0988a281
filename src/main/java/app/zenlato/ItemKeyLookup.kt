/*
 * Maps a list index to the key function's result for that row.
 */
package app.zenlato

internal class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<PresentedRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
