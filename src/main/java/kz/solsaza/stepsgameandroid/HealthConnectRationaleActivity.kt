/*
 * Hosts a Compose screen, shown as its own activity, that explains which Health Connect data is
 * read and why. onCreate builds the screen and gives it two callbacks: one opens the privacy
 * policy page in any app that handles a view intent, and the other finishes the activity. The
 * screen holds no state of its own. It lays out a title, two explanatory paragraphs and two
 * full-width buttons that call those callbacks.
 */
package kz.solsaza.stepsgameandroid

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Shows the Health Connect permissions rationale with a link to the
 * privacy policy.
 */
class HealthConnectRationaleActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setContent sets the composable tree as the whole content view; no saved state is read,
        // so a recreated activity simply draws the same screen again.
        setContent {
            // The privacy callback leaves this activity running underneath, so coming back from
            // the viewer shows the rationale again; the close callback is a bound reference to
            // finish.
            HealthConnectRationaleScreen(
                onPrivacy = {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/privacy")))
                },
                onClose = ::finish
            )
        }
    }
}

@Composable
private fun HealthConnectRationaleScreen(
    onPrivacy: () -> Unit,
    onClose: () -> Unit,
) {
    MaterialTheme {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {
            // Content is centred vertically but aligned to the start edge, with 24 dp padding at
            // the sides and 36 dp at top and bottom inside the full-screen surface.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 24.dp, vertical = 36.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "Health Connect",
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(14.dp))
                Text(
                    text = "VibeWalk читает только дневные агрегаты: шаги, дистанцию, этажи и активные калории. Сырые записи Health Connect, геолокация и маршруты не загружаются.",
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    text = "Эти данные нужны для прогресса квестов, достижений и синхронизации с вашим аккаунтом.",
                )
                Spacer(Modifier.height(24.dp))
                // The primary button only finishes the activity and returns control to whatever
                // launched it; it does not request any permission itself.
                Button(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = onClose,
                ) {
                    Text("Разрешить")
                }
                Spacer(Modifier.height(10.dp))
                OutlinedButton(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = onPrivacy,
                ) {
                    Text("Политика конфиденциальности")
                }
            }
        }
    }
}
