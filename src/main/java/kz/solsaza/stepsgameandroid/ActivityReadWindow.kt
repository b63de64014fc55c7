/*
 * A date paired with start and end times for reading activity.
 */
package kz.solsaza.stepsgameandroid

import java.time.LocalDate
import java.time.LocalDateTime

data class ActivityReadWindow(
    val date: LocalDate,
    val start: LocalDateTime,
    val end: LocalDateTime
)
