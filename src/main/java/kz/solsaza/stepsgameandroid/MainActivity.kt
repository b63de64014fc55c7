package kz.solsaza.stepsgameandroid

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels

class MainActivity : ComponentActivity() {
    /**
     * Scoped by viewModels(), so the same instance survives configuration changes like rotation.
     */
    private val viewModel: VibeWalkViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            VibeWalkAndroidRoot(viewModel = viewModel)
        }
    }
}
