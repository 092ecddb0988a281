package app.zenlato

/**
 * What the composer does with the stored draft: keep it as it is, or write the given text.
 */
internal sealed class DraftAction {
    data object Keep : DraftAction()

    data class Write(val text: String) : DraftAction()
}
