package app.zenlato

/**
 * Pairs an emphasis kind with its marker text and an end index.
 */
private class EmphasisMatch(
    val kind: EmphasisKind,
    val marker: String,
    val end: Int,
)
