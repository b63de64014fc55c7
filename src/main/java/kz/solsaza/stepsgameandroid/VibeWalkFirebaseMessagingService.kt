/*
 * Receives each new push token and passes it to registerProvidedTokenIfAllowed on an IO coroutine.
 * runCatching swallows any failure, and the SupervisorJob keeps one failed launch from cancelling
 * the scope.
 */
package kz.solsaza.stepsgameandroid

import com.google.firebase.messaging.FirebaseMessagingService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class VibeWalkFirebaseMessagingService : FirebaseMessagingService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        scope.launch {
            runCatching {
                AndroidPushTokenRegistrar(applicationContext).registerProvidedTokenIfAllowed(token)
            }
        }
    }
}
