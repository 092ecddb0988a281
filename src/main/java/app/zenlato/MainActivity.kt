/*
 * Shows the Compose root under a Material theme and checks every incoming intent, at creation and
 * through onNewIntent, for the show-update action, which asks AppUpdateDownloadState to open its
 * dialog.
 */
package app.zenlato

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme

class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    handleIntent(intent)
    enableEdgeToEdge()
    setContent {
      MaterialTheme {
        ZenlatoRoot(applicationContext)
      }
    }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Makes the activity's intent property return this newest intent rather than the one it was
    // launched with.
    setIntent(intent)
    handleIntent(intent)
  }

  private fun handleIntent(intent: Intent?) {
    if (intent?.action == AppUpdateDownloadService.ACTION_SHOW_UPDATE) {
      AppUpdateDownloadState.requestDialog()
    }
  }
}
