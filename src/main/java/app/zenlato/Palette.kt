/*
 * Three composable helpers each return a purple tint, dark or light by system theme; being
 * @Composable, they can only be called during composition.
 */
package app.zenlato

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable fun veryLightPurple(): Color = Color(if (isSystemInDarkTheme()) 0xff211b2b else 0xfff7f3ff)

@Composable fun userBubblePurple(): Color = Color(if (isSystemInDarkTheme()) 0xff362b49 else 0xffe9deff)

@Composable fun composerFieldPurple(): Color = Color(if (isSystemInDarkTheme()) 0xff251f30 else 0xfff3edfb)
