/*
 * After a dev sign-in, a freshly built VibeWalkViewModel must start with the saved session and the
 * cached bootstrap profile.
 */
package kz.solsaza.stepsgameandroid

import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun savedSessionAndCachedBootstrapComeBackAtStart() {
        signInDev()
        val restored = VibeWalkViewModel(compose.activity.application).uiState.value
        assertEquals(state.session, restored.session)
        assertEquals(state.bootstrap.profile, restored.bootstrap.profile)
    }
}
