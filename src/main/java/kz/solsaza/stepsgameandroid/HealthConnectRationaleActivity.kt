package kz.solsaza.stepsgameandroid

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * Shows the Health Connect permissions rationale with a link to the
 * privacy policy.
 */
class HealthConnectRationaleActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The privacy link is handed to whatever app handles a view intent, and closing the
            // screen finishes this activity.
            HealthConnectRationaleScreen(
                onOpenPrivacy = {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/privacy")))
                },
                onClose = ::finish
            )
        }
    }
}
