/*
 * Checks pure functions with fixed times and zone offsets: goal and player-name normalising, the
 * day windows used to read activity, and the default tracking start after a restore.
 */
package kz.solsaza.stepsgameandroid

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ValidationRulesTest {
    @Test
    fun dailyGoalIsClampedThenRoundedToFiveHundred() {
        // Worked cases: -5, 0 and 1240 give 1000, and 1250 rounds up to 1500. 99740 gives 99500,
        // while 99999 and 250000 both end at the 100000 cap.
        assertEquals(
            listOf(1000, 1000, 1000, 1500, 99500, 100000, 100000),
            listOf(-5, 0, 1240, 1250, 99740, 99999, 250000).map(Validation::normalizeDailyGoal),
        )
    }

    @Test
    fun playerNameKeepsLettersCollapsesSpacesAndCapsAtThirty() {
        assertEquals("Ivan Petrov", Validation.normalizePlayerName("  Ivan   Petrov!! 42 "))
        assertEquals("Ёлка Әлем", Validation.normalizePlayerName("Ёлка Әлем é!"))
        assertEquals("a".repeat(30), Validation.sanitizePlayerNameDraft("a".repeat(40)))
        // "a", 29 spaces and "b" make 31 characters. The 30 cap drops the "b" before the spaces
        // collapse, which leaves only "a".
        assertEquals("a", Validation.normalizePlayerName("a" + " ".repeat(29) + "b"))
        assertTrue(Validation.isValidPlayerName(" Ivan1 "))
        assertFalse(Validation.isValidPlayerName("123 !!"))
        assertFalse(Validation.isValidPlayerName("   "))
    }

    @Test
    fun readWindowsStartAtLatestOfSyncTrackingAndLookback() {
        val now = LocalDateTime.of(2024, 3, 10, 10, 0)
        val today = now.toLocalDate()
        val midnight = today.atStartOfDay()
        val started = LocalDateTime.of(2024, 3, 9, 15, 0)
        // Tracking started yesterday at 15:00 with no last sync. That gives two windows: yesterday
        // from 15:00 to midnight, and today from midnight to now.
        assertEquals(
            listOf(ActivityReadWindow(today.minusDays(1), started, midnight), ActivityReadWindow(today, midnight, now)),
            activityReadWindows(now, started, null),
        )
        // A last sync earlier today leaves only today's window, which still starts at midnight
        // rather than at the sync time.
        assertEquals(listOf(ActivityReadWindow(today, midnight, now)), activityReadWindows(now, started.minusDays(5), now.minusHours(2)))
        assertEquals(started, activityReadWindows(now, started, started.minusDays(3)).first().start)
        // A start 40 days back is capped at 30 days before today's midnight, which gives 31 daily
        // windows.
        val capped = activityReadWindows(now, now.minusDays(40), null)
        assertEquals(31, capped.size)
        assertEquals(midnight.minusDays(30), capped.first().start)
        // A start after now, whether a day or an hour ahead, gives no windows.
        assertTrue(activityReadWindows(now, now.plusDays(1), null).isEmpty())
        assertTrue(activityReadWindows(now, now.plusHours(1), null).isEmpty())
    }

    @Test
    fun restoredTrackingStartIsLocalMidnightWeekAgoButNotBeforeInstall() {
        val now = Instant.parse("2024-03-10T20:00:00Z").toEpochMilli()
        val plusSix = ZoneOffset.ofHours(6)
        assertEquals(Instant.parse("2024-03-03T00:00:00Z").toEpochMilli(), defaultRestoredTrackingStartMillis(now, 0, ZoneOffset.UTC))
        // At +6, now is 02:00 on 03-11 local time. A week back at local midnight is 03-04 00:00,
        // which is 03-03 18:00 UTC.
        assertEquals(Instant.parse("2024-03-03T18:00:00Z").toEpochMilli(), defaultRestoredTrackingStartMillis(now, 0, plusSix))
        // An install time later than that week-ago midnight wins, so it comes back unchanged.
        assertEquals(now - 1000, defaultRestoredTrackingStartMillis(now, now - 1000, plusSix))
    }
}
