/*
 * Records a found emphasis: its kind, marker text and end index.
 */
package app.zenlato

internal class EmphasisMatch(
    val kind: EmphasisKind,
    val marker: String,
    val end: Int,
)
