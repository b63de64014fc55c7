package kz.solsaza.stepsgameandroid

import android.Manifest
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {
    @Test
    fun newTokenIsRegisteredWithTheBackend() {
        signInDev()
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        compose.onNodeWithText("Profile").performClick()
        click("Notifications")
        val calls = mutableListOf<String>()
        val recorder = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        recorder.createContext("/") { ex ->
            synchronized(calls) { calls += "${ex.requestMethod} ${ex.requestURI.path} ${ex.requestHeaders.getFirst("Authorization")} ${ex.requestBody.readBytes().decodeToString()}" }
            ex.sendResponseHeaders(200, 2)
            ex.responseBody.use { it.write("{}".toByteArray()) }
        }
        recorder.start()
        try {
            viewModel.updateApiBaseUrl("http://127.0.0.1:${recorder.address.port}/api/v1")
            Robolectric.buildService(VibeWalkFirebaseMessagingService::class.java).create().get().onNewToken("fcm-new-token")
            waitUntil { synchronized(calls) { calls.isNotEmpty() } }
            val call = synchronized(calls) { calls.single() }
            assertEquals("POST /api/v1/me/push-tokens Bearer ${state.session!!.token}", call.substringBefore(" {"))
            assertEquals(true, "\"fcmToken\":\"fcm-new-token\"" in call)
        } finally {
            recorder.stop(0)
        }
    }
}
