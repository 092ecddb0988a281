/*
 * Records one link match: its shown label, its target, and the position where it ends.
 */
package app.zenlato

internal class LinkMatch(
  val label: String,
  val target: String,
  val end: Int,
)
