package app.zenlato

import androidx.compose.animation.Crossfade
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The label of an action in progress; a new message fades in over the old one.
 */
@Composable
internal fun AnimatedActionLabel(text: String) {
    Crossfade(targetState = text, label = "action") { current -> Text("$current…") }
}
