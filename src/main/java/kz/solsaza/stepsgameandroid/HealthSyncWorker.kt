/*
 * Runs one background pass under WorkManager. It loads the stored settings and session, checks
 * background read permission, and reads today's metrics, the daily activity since the last
 * successful sync and the recent activity segments. It sends all of these in one backend sync
 * call. The per-user tracking start is resolved first and passed to each health query, and the
 * stored last-sync time links one run to the next.
 */
package kz.solsaza.stepsgameandroid

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

/**
 * Worker that syncs activity data from Health Connect to the backend in the background.
 */
class HealthSyncWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val settings = AndroidSettingsStore(applicationContext).loadSettings()
        // With no stored session there is no user to sync for, so the run ends as success rather
        // than as a retry.
        val session = AndroidSessionStore(applicationContext).loadSession() ?: return Result.success()
        val syncStateStore = AndroidActivitySyncStateStore(applicationContext)
        val healthRepository = HealthConnectRepository()

        if (!healthRepository.hasBackgroundReadPermission(applicationContext)) return Result.success()

        val restoredTrackingStartedAtMillis = syncStateStore.ensureActivityTrackingStartedAt(
            userId = session.userId,
            candidateStartMillis = syncStateStore.defaultRestoredTrackingStartMillis()
        )
        val metrics = healthRepository.dailySnapshot(
            context = applicationContext,
            goal = settings.dailyStepGoal,
            trackingStartedAtMillis = restoredTrackingStartedAtMillis
        )
        // A null or blank override falls back to DEFAULT_API_BASE_URL; for example, "  " uses the
        // default.
        val backendApiClient = BackendApiClient(baseUrlProvider = {
            settings.apiBaseUrlOverride
                ?.takeIf { it.isNotBlank() }
                ?: DEFAULT_API_BASE_URL
        })

        return try {
            val language = settings.language
            // Read activities since last successful sync to sync all missed data
            val lastSyncTime = syncStateStore.loadLastSuccessfulHealthSyncAt(session.userId)
            val activities = healthRepository.dailyActivitySince(
                context = applicationContext,
                fallbackToday = metrics,
                trackingStartedAtMillis = restoredTrackingStartedAtMillis,
                lastSuccessfulSyncAtMillis = lastSyncTime
            )
            val activitySegments = healthRepository.recentActivitySegments(
                context = applicationContext,
                trackingStartedAtMillis = restoredTrackingStartedAtMillis
            )

            backendApiClient.sync(
                session = session,
                metrics = metrics,
                language = language,
                dailyActivity = activities,
                activitySegments = activitySegments,
                source = "health_background"
            )

            // This is written only after sync returns, so a failed run keeps the old time and the
            // next run rereads the same range.
            syncStateStore.saveLastSuccessfulHealthSyncAt(session.userId)
            Result.success()
        } catch (_: Throwable) {
            Result.retry()
        }
    }
}
