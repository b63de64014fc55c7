/*
 * Shared helpers for requests and activity sync: a JSON config and body encoder, preferences that
 * are encrypted when possible, and date math that splits the time since tracking began or since
 * the last sync into per-day read windows. It also picks a restored tracking start, filters out
 * empty days, estimates distance from steps and builds campaign switch operations.
 */
package kz.solsaza.stepsgameandroid

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Unknown response fields are skipped, null fields are left out when encoding, and default values
 * are still written.
 */
internal val networkJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
}

internal fun encryptedPrefs(context: Context, name: String) = runCatching {
    val key = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    EncryptedSharedPreferences.create(
        context,
        name,
        key,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )
}.getOrElse {
    // If the master key or the encrypted file can't be created, the same name is opened as
    // ordinary private preferences, so values are then stored unencrypted.
    context.getSharedPreferences(name, Context.MODE_PRIVATE)
}

internal fun TodayMetrics.toDailyActivityDto(): DailyActivityDto = DailyActivityDto(
    date = date,
    steps = steps,
    distanceMeters = distanceMeters,
    flights = flights,
    activeEnergyKcal = activeEnergyKcal,
)

private const val estimatedMetersPerStep = 0.75

private const val restoredActivityLookbackDays = 7L

fun activityReadWindows(
    now: LocalDateTime,
    trackingStartedAt: LocalDateTime,
    lastSuccessfulSyncAt: LocalDateTime?,
    maxLookbackDays: Long = 30,
): List<ActivityReadWindow> {
    val today = now.toLocalDate()
    val trackingStartDate = trackingStartedAt.toLocalDate()
    val requestedStartDate = lastSuccessfulSyncAt?.toLocalDate() ?: trackingStartDate
    val earliestAllowedDate = today.minusDays(maxLookbackDays)
    // The latest of the three dates wins. For example, a last sync 40 days ago with a 30-day limit
    // starts at today minus 30, and a sync earlier than the tracking start falls back to the
    // tracking start.
    var date = maxOf(requestedStartDate, trackingStartDate, earliestAllowedDate)
    if (date > today) return emptyList()

    val windows = mutableListOf<ActivityReadWindow>()
    while (!date.isAfter(today)) {
        val dayStart = date.atStartOfDay()
        val dayEnd = date.plusDays(1).atStartOfDay()
        // Only the tracking start day begins at the actual tracking time, and only today ends at
        // now. An empty window, such as tracking that started exactly now, is skipped.
        val start = if (date == trackingStartDate) trackingStartedAt.coerceAtLeast(dayStart) else dayStart
        val end = if (date == today) now else dayEnd
        if (start.isBefore(end)) {
            windows.add(ActivityReadWindow(date = date, start = start, end = end))
        }
        date = date.plusDays(1)
    }
    return windows
}

fun defaultRestoredTrackingStartMillis(
    nowMillis: Long,
    packageFirstInstallTimeMillis: Long,
    zone: ZoneId = ZoneId.systemDefault(),
    lookbackDays: Long = restoredActivityLookbackDays,
): Long {
    val fallbackStartMillis = Instant
        .ofEpochMilli(nowMillis)
        .atZone(zone)
        .toLocalDate()
        .minusDays(lookbackDays)
        .atStartOfDay(zone)
        .toInstant()
        .toEpochMilli()

    // Returns the later of the install time and local midnight seven days back, so an app
    // installed yesterday returns its install time.
    return maxOf(packageFirstInstallTimeMillis, fallbackStartMillis)
}

/**
 * Today is kept even when every metric is zero, while other days need a nonzero metric.
 * LocalDate.parse throws if the date isn't in ISO yyyy-MM-dd form.
 */
fun shouldIncludeDailyActivity(activity: DailyActivityDto, today: LocalDate): Boolean =
    LocalDate.parse(activity.date) == today ||
        activity.steps > 0 ||
        activity.distanceMeters > 0 ||
        activity.flights > 0 ||
        activity.activeEnergyKcal > 0

/**
 * Negative steps count as zero. For example, 1001 steps × 0.75 = 750.75, which rounds to 751 m.
 */
fun estimatedDistanceMeters(steps: Int): Int = (steps.coerceAtLeast(0) * estimatedMetersPerStep).roundToInt()

/**
 * SettingsPatchBody builds its JSON through its own toJsonObject. Map keys and values go through
 * toString, so a number is sent as a quoted string.
 */
internal fun Any?.encodeBody(): String = when (this) {
    is DevAuthBody -> networkJson.encodeToString(this)
    is FirebaseAuthBody -> networkJson.encodeToString(this)
    is EmailLoginBody -> networkJson.encodeToString(this)
    is EmailRegisterBody -> networkJson.encodeToString(this)
    is EmailBody -> networkJson.encodeToString(this)
    is SettingsBody -> networkJson.encodeToString(this)
    is SettingsPatchBody -> toJsonObject().toString()
    is EquipEquipmentSlotBody -> networkJson.encodeToString(this)
    is PushTokenBody -> networkJson.encodeToString(this)
    is PushTokenRevokeBody -> networkJson.encodeToString(this)
    is SyncBody -> networkJson.encodeToString(this)
    is Map<*, *> -> networkJson.encodeToString(
        entries.associate { it.key.toString() to it.value.toString() },
    )
    else -> error("Unsupported request body: ${this!!::class.qualifiedName}")
}

/**
 * Uses form encoding, so a space becomes '+' rather than %20.
 */
internal fun String.urlEncode(): String = URLEncoder.encode(this, Charsets.UTF_8.name())

/**
 * Each call gets a fresh operation id. A non-numeric categoryId sends a null categoryId.
 */
fun createCampaignSwitchOperation(categoryId: String): CampaignOperationDto = CampaignOperationDto(
    clientOperationId = UUID.randomUUID().toString(),
    kind = "active_category_changed",
    categoryId = categoryId.toIntOrNull(),
)
