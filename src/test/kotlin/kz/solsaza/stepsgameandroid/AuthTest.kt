/*
 * Drives sign-in through the auth screen. For email, the local length and blank checks come first,
 * then register, reset and a refused sign-in until MailHost follows the verification link. For
 * Google, the activity result is fed back by hand, first cancelled and then with an account. Dev
 * sign-in opens a backend session that is saved in AndroidSessionStore.
 */
package kz.solsaza.stepsgameandroid

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.firebaseauth.MailHost

class AuthTest : AppTest() {
    /**
     * The new text replaces whatever the fields already hold, so each call sets both fields from
     * scratch.
     */
    private fun type(email: String, password: String) {
        compose.onNodeWithText("Email").performTextReplacement(email)
        compose.onNodeWithText("Password").performTextReplacement(password)
    }

    @Test
    fun emailRegisterResetAndSignInAfterTheLocalCheck() {
        finishOnboarding()
        // nanoTime keeps the address unique, so registering never meets an account from an earlier
        // run.
        val email = "walker-${System.nanoTime()}@example.com"
        val check = "Enter email and a 6+ character password"
        // A blank email fails the local check before any network call. The five-character password
        // below fails it the same way.
        type(" ", "secret1")
        click("Sign in with email")
        assertEquals(check, state.authMessage)
        type(email, "12345")
        click("Register")
        assertEquals(check, state.authMessage)
        type(email, "secret1")
        click("Register")
        waitUntil { state.authMessage == "Verification email sent" }
        click("Reset password")
        waitUntil { state.authMessage == "Reset instructions sent" }
        click("Sign in with email")
        // Signing in before verification is refused with a message, and no session is set.
        waitUntil { state.authMessage == "Verify your email. We sent another email." }
        assertNull(state.session)
        assertTrue(MailHost.followVerificationLink(email))
        click("Sign in with email")
        waitUntil { state.isAuthenticated }
        assertEquals(email, state.bootstrap.profile.email)
        // The persisted session must equal the one in the UI state.
        assertEquals(state.session, AndroidSessionStore(compose.activity).loadSession())
    }

    @Test
    fun googleSignInHandsTheAccountToTheBackendAndFailuresToTheAuthMessage() {
        finishOnboarding()
        val host = shadowOf(compose.activity)
        click("Sign in with Google")
        val cancelled = host.nextStartedActivityForResult.intent
        // The cancelled result carries a googleSignInStatus extra; the app turns it into the auth
        // message.
        host.receiveResult(cancelled, Activity.RESULT_CANCELED, Intent().putExtra("googleSignInStatus", Status(16)))
        compose.waitForIdle()
        assertEquals("Вход через Google отменен.", state.authMessage)
        assertNull(state.session)
        click("Sign in with Google")
        // The account as play-services' own JSON reader builds it; the dialog hands it back in the result.
        val account = GoogleSignInAccount.zab(
            """{"id":"g1","tokenId":"google-token","email":"g@example.com","displayName":"G","expirationTime":"0","obfuscatedIdentifier":"g1","grantedScopes":[]}""",
        )
        // The RESULT_OK intent carries the account under the googleSignInAccount extra, which the
        // app passes to the backend.
        host.receiveResult(host.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        waitUntil { state.isAuthenticated }
        // The expected name differs from the account's "G", so the profile name comes from the
        // backend's bootstrap, not from the Google account.
        assertEquals("Google walker", state.bootstrap.profile.displayName)
    }

    @Test
    fun devSignInOpensTheBackendSession() {
        finishOnboarding()
        click("Dev sign-in")
        waitUntil { state.isAuthenticated }
        assertNotNull(AndroidSessionStore(compose.activity).loadSession())
        assertEquals(1000, state.bootstrap.wallet.softCurrencyBalance)
        // "Sync now" is shown only once signed in, so its presence confirms the signed-in screen
        // appeared.
        compose.onNodeWithText("Sync now").assertExists()
    }
}
