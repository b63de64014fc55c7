/*
 * Persists per-user activity sync timestamps in encrypted shared preferences, under keys built
 * from a sanitized user id. ensureActivityTrackingStartedAt settles a tracking start no earlier
 * than the package's first install time, and writes it back whenever the stored value differs. The
 * last successful health sync time is stored separately, and a stored zero is read back as absent.
 */
package kz.solsaza.stepsgameandroid

import android.content.Context
import android.content.SharedPreferences

class AndroidActivitySyncStateStore(
    private val context: Context,
) {
    private val prefs: SharedPreferences = encryptedPrefs(context, "vibewalk_activity_sync")

    /**
     * Delegates to the two-argument overload, passing the first install time.
     */
    fun defaultRestoredTrackingStartMillis(nowMillis: Long = System.currentTimeMillis()): Long =
        defaultRestoredTrackingStartMillis(nowMillis, packageFirstInstallTimeMillis())

    fun ensureActivityTrackingStartedAt(
        userId: String,
        candidateStartMillis: Long = System.currentTimeMillis(),
    ): Long {
        val key = trackingStartedAtKey(userId)
        val installMillis = packageFirstInstallTimeMillis()
        val saved = prefs.getLong(key, 0L).takeIf { it > 0L }
        // Example: with nothing saved, candidate 500 and install 1000, the result is 1000; a saved
        // 2000 stays 2000.
        val normalized = maxOf(saved ?: candidateStartMillis, installMillis)
        if (saved == null || saved != normalized) {
            prefs.edit().putLong(key, normalized).apply()
        }
        return normalized
    }

    fun loadLastSuccessfulHealthSyncAt(userId: String): Long? {
        val saved = prefs.getLong(lastSuccessfulSyncAtKey(userId), 0L)
        return saved.takeIf { it > 0L }
    }

    fun saveLastSuccessfulHealthSyncAt(
        userId: String,
        syncedAtMillis: Long = System.currentTimeMillis(),
    ) {
        prefs.edit().putLong(lastSuccessfulSyncAtKey(userId), syncedAtMillis).apply()
    }

    private fun packageFirstInstallTimeMillis(): Long =
        runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
        }.getOrElse { System.currentTimeMillis() }

    private fun trackingStartedAtKey(userId: String): String =
        "${safeUserKey(userId)}_activity_tracking_started_at"

    private fun lastSuccessfulSyncAtKey(userId: String): String =
        "${safeUserKey(userId)}_last_successful_health_sync_at"

    /**
     * Example: "a.b@c" becomes "a_b_c".
     */
    private fun safeUserKey(userId: String): String =
        userId.map { char ->
            if (char.isLetterOrDigit() || char == '-' || char == '_') char else '_'
        }.joinToString(separator = "")
}
