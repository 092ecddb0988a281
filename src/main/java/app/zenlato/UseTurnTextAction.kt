/*
 * Puts the user text of an outcome row's turn into the input field and clears the turn request id,
 * skipping null or blank text.
 */
package app.zenlato

import androidx.compose.runtime.MutableState

internal class UseTurnTextAction(
    private val row: PresentedRow,
    private val timeline: MutableState<TimelineState>,
    private val input: MutableState<String>,
    private val turnRequestId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        timeline.value.userTextOfTurn((row as PresentedRow.Outcome).outcome.turnId)
            ?.takeIf { text -> text.isNotBlank() }
            ?.let { text ->
                input.value = text
                turnRequestId.value = null
            }
    }
}
