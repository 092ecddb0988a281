package app.zenlato

/**
 * Private to this file; covers three inline emphasis styles.
 */
private enum class EmphasisKind {
    BOLD,
    ITALIC,
    STRIKE,
}
