package app.zenlato

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// The frame of a screen whose own issue has not landed yet: its title and a back action.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TitledScreen(title: String, onBack: () -> Unit) {
    Scaffold(
        topBar = {
            TopAppBar(title = { Text(title) }, navigationIcon = { TextButton(onClick = onBack) { Text("返回") } })
        },
    ) { innerPadding -> Text("", Modifier.padding(innerPadding)) }
}
