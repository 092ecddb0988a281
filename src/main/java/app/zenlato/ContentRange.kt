/*
 * Holds three Long values: a range's start, end and overall total.
 */
package app.zenlato

internal data class ContentRange(
    val start: Long,
    val end: Long,
    val total: Long,
)
