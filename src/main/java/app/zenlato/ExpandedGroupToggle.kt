/*
 * Toggles an activity row's group between expanded and collapsed in a shared snapshot map.
 */
package app.zenlato

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class ExpandedGroupToggle(
    private val expandedGroups: SnapshotStateMap<String, Boolean>,
    private val row: PresentedRow,
) : () -> Unit {
    override fun invoke() {
        val key = (row as PresentedRow.Activity).key
        // Absent keys read as collapsed.
        expandedGroups[key] = !(expandedGroups[key] ?: false)
    }
}
