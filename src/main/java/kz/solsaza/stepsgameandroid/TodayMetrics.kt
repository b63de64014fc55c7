package kz.solsaza.stepsgameandroid

import java.time.LocalDate
import java.time.ZoneId

/**
 * date defaults to today's ISO date in the device zone, fixed at construction.
 */
data class TodayMetrics(
    val steps: Int = 0,
    val distanceMeters: Int = 0,
    val flights: Int = 0,
    val activeEnergyKcal: Int = 0,
    val date: String = LocalDate.now(ZoneId.systemDefault()).toString(),
    val goal: Int = 0,
) {
    // Steps against the daily goal, clamped to 0..1; 0 when no goal is set.
    val goalRatio: Float
        get() = progressRatio(steps, goal, false)
}
