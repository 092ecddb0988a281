// The start: launches MainActivity under Robolectric, the Android host here, and prints what the
// screen shows. An example, not a test: it asserts nothing and the test run leaves it out.
// Run it with: mvn -q test -Dtest=StartExample
package app.zenlato

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import app.zenlato.stubs.AndroidKeyStoreStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartExample {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        ActivityScenario.launch(MainActivity::class.java).use {
            println(rule.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        }
    }
}
