/*
 * Copies the user text of an outcome row's turn to the clipboard when invoked, skipping null or
 * blank text.
 */
package app.zenlato

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal class CopyTurnTextAction(
    private val row: PresentedRow,
    private val clipboard: ClipboardManager,
    private val timeline: MutableState<TimelineState>,
) : () -> Unit {
    override fun invoke() {
        // Throws ClassCastException unless the row is an Outcome.
        timeline.value.userTextOfTurn((row as PresentedRow.Outcome).outcome.turnId)
            ?.takeIf { text -> text.isNotBlank() }
            ?.let { text -> clipboard.setText(AnnotatedString(text)) }
    }
}
