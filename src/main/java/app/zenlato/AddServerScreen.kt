package app.zenlato

import android.content.Context
import androidx.compose.runtime.Composable

// Placeholder until the add-server issue lands: the title and a back action.
@Composable
fun AddServerScreen(context: Context, onBack: () -> Unit, onSaved: (StoredServer) -> Unit) {
    TitledScreen("添加服务器", onBack)
}
