package app.zenlato

/**
 * Covers three inline emphasis styles.
 */
internal enum class EmphasisKind {
    BOLD,
    ITALIC,
    STRIKE,
}
