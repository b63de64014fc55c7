/*
 * Reads step, distance, floors-climbed and active-calorie totals from Health Connect and shapes
 * them into a daily snapshot, a list of per-window daily records, or hourly segments for today.
 * Each public reader first calls permissionState and returns a local or empty result unless the
 * state is Connected. Connected readers turn epoch-millisecond bounds into local date-times in the
 * system default zone and pass each time window to aggregateSnapshot, which makes one aggregate
 * call per window. No mutable state is shared; the companion object holds only the permission sets
 * and the time formatter.
 */
package kz.solsaza.stepsgameandroid

import android.content.Context
import android.content.pm.PackageManager
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt

class HealthConnectRepository {
    /**
     * Never returns Connected: an available SDK only means permissions still have to be checked.
     * When the SDK is not available, a package lookup decides, and any failure other than
     * NameNotFoundException still counts as available.
     */
    fun availability(context: Context): HealthPermissionState {
        if (HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE) {
            return HealthPermissionState.AvailableNeedsPermission
        }

        // Only a missing Health Connect package counts as unavailable.
        return runCatching {
            context.packageManager.getPackageInfo("com.google.android.apps.healthdata", 0)
            HealthPermissionState.AvailableNeedsPermission
        }.getOrElse {
            if (it is PackageManager.NameNotFoundException) HealthPermissionState.Unavailable else HealthPermissionState.AvailableNeedsPermission
        }
    }

    /**
     * Reports Connected only when every one of the four read permissions is granted; the
     * background permission is not required for this state.
     */
    suspend fun permissionState(context: Context): HealthPermissionState {
        if (HealthConnectClient.getSdkStatus(context) != HealthConnectClient.SDK_AVAILABLE) {
            return availability(context)
        }

        val client = HealthConnectClient.getOrCreate(context)
        val grantedPermissions = client.permissionController.getGrantedPermissions()
        return if (readPermissions.all { it in grantedPermissions }) {
            HealthPermissionState.Connected
        } else {
            HealthPermissionState.AvailableNeedsPermission
        }
    }

    /**
     * Queries the granted permissions a second time after permissionState, so this makes two
     * permission-controller calls when connected.
     */
    suspend fun hasBackgroundReadPermission(context: Context): Boolean {
        if (permissionState(context) != HealthPermissionState.Connected) return false
        val client = HealthConnectClient.getOrCreate(context)
        return backgroundReadPermission in client.permissionController.getGrantedPermissions()
    }

    suspend fun dailySnapshot(
        context: Context,
        goal: Int,
        trackingStartedAtMillis: Long? = null,
    ): TodayMetrics {
        if (permissionState(context) != HealthPermissionState.Connected) {
            return localDailySnapshot(goal)
        }

        val zone = ZoneId.systemDefault()
        val now = LocalDateTime.now(zone)
        val today = now.toLocalDate()
        val dayStart = today.atStartOfDay()
        // Clamps the start to today: tracking that started today at 09:30 reads from 09:30, while
        // tracking that started yesterday, or null, reads from midnight.
        val lowerBound = trackingStartedAtMillis
            ?.let { Instant.ofEpochMilli(it).atZone(zone).toLocalDateTime() }
            ?.let { if (it.isAfter(dayStart)) it else dayStart }
            ?: dayStart

        // The goal is applied here because aggregateSnapshot builds metrics without one.
        return aggregateSnapshot(context, lowerBound, now, today.toString()).copy(goal = goal)
    }

    suspend fun dailyActivitySince(
        context: Context,
        fallbackToday: TodayMetrics,
        trackingStartedAtMillis: Long,
        lastSuccessfulSyncAtMillis: Long? = null,
    ): List<DailyActivityDto> {
        if (permissionState(context) != HealthPermissionState.Connected) {
            // Without permission the caller's in-memory metrics become the only record, wrapped in
            // a one-element list.
            return listOf(fallbackToday.toDailyActivityDto())
        }

        val zone = ZoneId.systemDefault()
        val now = LocalDateTime.now(zone)
        val trackingStartedAt = Instant.ofEpochMilli(trackingStartedAtMillis)
            .atZone(zone)
            .toLocalDateTime()
        val lastSuccessfulSyncAt = lastSuccessfulSyncAtMillis
            ?.let { Instant.ofEpochMilli(it).atZone(zone).toLocalDateTime() }

        // Each window is aggregated on its own and labelled with its own date; results are then
        // filtered against today's date.
        return activityReadWindows(now, trackingStartedAt, lastSuccessfulSyncAt)
            .map { window ->
                aggregateSnapshot(context, window.start, window.end, window.date.toString()).toDailyActivityDto()
            }
            .filter { shouldIncludeDailyActivity(it, now.toLocalDate()) }
    }

    suspend fun recentActivitySegments(
        context: Context,
        trackingStartedAtMillis: Long? = null,
    ): List<ActivitySegmentDto> {
        if (permissionState(context) != HealthPermissionState.Connected) return emptyList()

        val zone = ZoneId.systemDefault()
        val now = LocalDateTime.now(zone)
        val dayStart = LocalDate.now(zone).atStartOfDay()
        val lowerBound = trackingStartedAtMillis
            ?.let { Instant.ofEpochMilli(it).atZone(zone).toLocalDateTime() }
            ?.let { if (it.isAfter(dayStart)) it else dayStart }
            ?: dayStart
        val segments = mutableListOf<ActivitySegmentDto>()
        var segmentStart = lowerBound
        // Stops at 24 segments. Segments start at lowerBound rather than on the hour, so a 09:30
        // start and an 11:10 now give 09:30–10:30 and then a partial 10:30–11:10, cut short by
        // minOf.
        while (segmentStart.isBefore(now) && segments.size < 24) {
            val segmentEnd = minOf(segmentStart.plusHours(1), now)
            // One aggregate request is made per hourly segment.
            val metrics = aggregateSnapshot(
                context,
                segmentStart,
                segmentEnd,
                segmentStart.toLocalDate().toString(),
            )
            segments += ActivitySegmentDto(
                date = segmentStart.toLocalDate().toString(),
                startTime = segmentStart.format(segmentTimeFormatter),
                // A segment ending on the next day is shown as ending at midnight of its own day.
                endTime = if (segmentEnd.toLocalDate() > segmentStart.toLocalDate()) "24:00" else segmentEnd.format(segmentTimeFormatter),
                steps = metrics.steps,
                distanceMeters = metrics.distanceMeters,
                flights = metrics.flights,
                activeEnergyKcal = metrics.activeEnergyKcal,
            )
            // Steps from the unclamped start; when the end was clamped to now, this new start is
            // at or past now, so the loop ends.
            segmentStart = segmentStart.plusHours(1)
        }
        return segments
    }

    private suspend fun aggregateSnapshot(
        context: Context,
        start: LocalDateTime,
        end: LocalDateTime,
        date: String,
    ): TodayMetrics {
        // An empty or inverted range yields zeroed metrics carrying only the date, without
        // contacting the client.
        if (!start.isBefore(end)) return TodayMetrics(date = date)

        val client = HealthConnectClient.getOrCreate(context)
        val response = client.aggregate(
            AggregateRequest(
                metrics = setOf(
                    StepsRecord.COUNT_TOTAL,
                    DistanceRecord.DISTANCE_TOTAL,
                    FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL,
                    ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL,
                ),
                timeRangeFilter = TimeRangeFilter.between(start, end),
            ),
        )

        // The Long count is narrowed with toInt; a missing total becomes 0.
        val steps = response[StepsRecord.COUNT_TOTAL]?.toInt() ?: 0
        // Distance uses the recorded total when present and otherwise falls back to an estimate
        // computed from steps; floors and calories fall back to 0.
        return TodayMetrics(
            steps = steps,
            distanceMeters = response[DistanceRecord.DISTANCE_TOTAL]?.inMeters?.roundToInt() ?: estimatedDistanceMeters(steps),
            flights = response[FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL]?.roundToInt() ?: 0,
            activeEnergyKcal = response[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.inKilocalories?.roundToInt() ?: 0,
            date = date,
        )
    }

    /**
     * Used when Health Connect is not connected: steps are zero and only the goal is carried over.
     */
    fun localDailySnapshot(goal: Int): TodayMetrics = TodayMetrics(steps = 0, goal = goal)

    companion object {
        private val segmentTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
        // The full set permissionState requires before any data is read.
        val readPermissions: Set<String> = setOf(
            HealthPermission.getReadPermission(StepsRecord::class),
            HealthPermission.getReadPermission(DistanceRecord::class),
            HealthPermission.getReadPermission(FloorsClimbedRecord::class),
            HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
        )
        val backgroundReadPermission = "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"
        // Union of the read permissions and the background permission.
        val permissions: Set<String> = readPermissions + backgroundReadPermission
    }
}
