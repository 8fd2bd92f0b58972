/*
 * Starts the app by handing the activity's whole window to the showMainScreen composable when it
 * is created.
 */
package app.barista

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import app.barista.ui.showMainScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { showMainScreen() }
    }
}
