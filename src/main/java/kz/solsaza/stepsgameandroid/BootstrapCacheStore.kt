/*
 * Caches a per-user bootstrap snapshot and reads it back. save stores the whole snapshot as JSON
 * under a user-and-language key, and also writes the profile, hero text, wallet and stats as
 * separate per-user entries that ignore language. load tries the JSON first. When that is absent
 * or fails to decode, it rebuilds a snapshot from the separate entries, so another language still
 * gets cached profile data.
 */
package kz.solsaza.stepsgameandroid

import android.content.Context
import androidx.core.content.edit
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class BootstrapCacheStore(context: Context) {
    private val prefs = encryptedPrefs(context, "vibewalk_bootstrap_cache")

    fun save(
        userId: String,
        language: AppLanguage,
        snapshot: BootstrapSnapshot,
    ) {
        prefs.edit {
            putString(snapshotKey(userId, language), networkJson.encodeToString(snapshot))
            putString("${userId}_profile_name", snapshot.profile.displayName)
            putString("${userId}_profile_email", snapshot.profile.email)
            // A null avatarId removes the old entry, so load returns null rather than a stale id.
            snapshot.profile.avatarId?.let { putInt("${userId}_profile_avatar_id", it) } ?: remove("${userId}_profile_avatar_id")
            putString("${userId}_profile_avatar_asset_key", snapshot.profile.avatarAssetKey)
            // Blank URLs are removed, not stored, so load reads them as null.
            if (snapshot.profile.avatarImageUrl.isNullOrBlank()) {
                remove("${userId}_profile_avatar_image_url")
            } else {
                putString("${userId}_profile_avatar_image_url", snapshot.profile.avatarImageUrl)
            }
            putString("${userId}_hero", snapshot.heroThought)
            putInt("${userId}_wallet", snapshot.wallet.softCurrencyBalance)
            putInt("${userId}_stats_steps", snapshot.lifetimeStats.steps)
            putInt("${userId}_stats_points", snapshot.lifetimeStats.achievementPoints)
            putInt("${userId}_stats_completed", snapshot.lifetimeStats.completedAchievementsCount)
        }
    }

    fun load(
        userId: String,
        language: AppLanguage,
    ): BootstrapSnapshot? {
        // Decode errors are caught and yield null, so load falls back to the flat fields.
        prefs.getString(snapshotKey(userId, language), null)?.let { raw ->
            runCatching {
                networkJson.decodeFromString<BootstrapSnapshot>(raw)
            }.getOrNull()?.let { return it }
        }
        // Without a stored display name nothing can be rebuilt, so load returns null.
        val displayName = prefs.getString("${userId}_profile_name", null) ?: return null
        val email = prefs.getString("${userId}_profile_email", null)
        // Only positive ids count: a stored 0 or the missing-entry default -1 becomes null.
        val avatarId = prefs.getInt("${userId}_profile_avatar_id", -1).takeIf { it > 0 }
        val avatarAssetKey = prefs.getString("${userId}_profile_avatar_asset_key", null) ?: "avatar_default"
        val avatarImageUrl = prefs.getString("${userId}_profile_avatar_image_url", null)
        val heroThought = prefs.getString("${userId}_hero", null)
            ?: "Каждый шаг двигает историю вперед."
        // Numbers missing from storage default to 0, and the profile id is taken from userId.
        return BootstrapSnapshot(
            profile = PlayerProfile(
                id = userId,
                displayName = displayName,
                email = email,
                avatarId = avatarId,
                avatarAssetKey = avatarAssetKey,
                avatarImageUrl = avatarImageUrl,
            ),
            wallet = Wallet(softCurrencyBalance = prefs.getInt("${userId}_wallet", 0)),
            lifetimeStats = LifetimeStats(
                steps = prefs.getInt("${userId}_stats_steps", 0),
                achievementPoints = prefs.getInt("${userId}_stats_points", 0),
                completedAchievementsCount = prefs.getInt("${userId}_stats_completed", 0),
            ),
            heroThought = heroThought,
        )
    }

    /**
     * For userId u1 and a language with code ru, this gives u1_ru_snapshot.
     */
    private fun snapshotKey(
        userId: String,
        language: AppLanguage,
    ): String = "${userId}_${language.code}_snapshot"
}
