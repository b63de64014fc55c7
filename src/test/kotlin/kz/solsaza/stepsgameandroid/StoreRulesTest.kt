/*
 * Checks the two persistent stores on a Robolectric application context. AndroidSettingsStore
 * trims the API URL override, turns a blank one into null and drops the dev host.
 * BootstrapCacheStore keeps snapshots per user and language, and when the asked language is
 * missing it falls back to a flat set of profile values.
 */
package kz.solsaza.stepsgameandroid

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun apiUrlOverrideIsTrimmedBlankRemovedAndDevHostIgnored() {
        val store = AndroidSettingsStore(context)
        // Saves settings with only the override set and reads them back, so each assert sees the
        // value the store keeps after normalising.
        fun roundTrip(url: String?): String? {
            store.saveSettings(UserSettings(apiBaseUrlOverride = url))
            return store.loadSettings().apiBaseUrlOverride
        }
        assertEquals("http://10.0.2.2:8000/api/v1", roundTrip("  http://10.0.2.2:8000/api/v1 "))
        assertNull(roundTrip("   "))
        assertEquals("http://a/", roundTrip("http://a/"))
        assertNull(roundTrip(null))
        assertNull(roundTrip("http://devhost.example:8080/api/v1"))
        assertEquals(UserSettings(), store.loadSettings())
    }

    @Test
    fun cacheFallsBackToFlatProfileKeysForAnotherLanguage() {
        val store = BootstrapCacheStore(context)
        val profile = PlayerProfile(id = "7", displayName = "Ann", email = "a@x", avatarId = 3, avatarAssetKey = "avatar_basic_02", avatarImageUrl = " ", friendCode = "F")
        val snapshot = BootstrapSnapshot(
            profile = profile,
            wallet = Wallet(40),
            lifetimeStats = LifetimeStats(steps = 500, distanceMeters = 9, achievementPoints = 20, completedAchievementsCount = 2),
            campaigns = listOf(CampaignDto(1, title = "c").toCampaign("1")),
            heroThought = "Go",
            activeCampaignId = "1",
        )
        store.save("u1", AppLanguage.Ru, snapshot)
        assertEquals(snapshot, store.load("u1", AppLanguage.Ru))
        // This is what an English load gives when only a Russian snapshot exists. The profile id
        // becomes the user key, and the image URL, friend code, distance, campaigns and active
        // campaign take their defaults. Name, email, avatar, wallet, steps, points, count and hero
        // thought carry over.
        val flat = BootstrapSnapshot(
            profile = PlayerProfile(id = "u1", displayName = "Ann", email = "a@x", avatarId = 3, avatarAssetKey = "avatar_basic_02"),
            wallet = Wallet(40),
            lifetimeStats = LifetimeStats(steps = 500, achievementPoints = 20, completedAchievementsCount = 2),
            heroThought = "Go",
        )
        assertEquals(flat, store.load("u1", AppLanguage.En))
        // A second Russian save with a null avatarId shows that the fallback follows the latest
        // save, null included.
        store.save("u1", AppLanguage.Ru, snapshot.copy(profile = profile.copy(avatarId = null)))
        assertEquals(flat.copy(profile = flat.profile.copy(avatarId = null)), store.load("u1", AppLanguage.En))
        // Another user key gets null, so snapshots are never shared between users.
        assertNull(store.load("u2", AppLanguage.Ru))
    }
}
