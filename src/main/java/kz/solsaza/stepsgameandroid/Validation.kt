/*
 * Holds the rules for player names and the daily goal. Goals are clamped to a range and snapped to
 * a step. Names keep only Latin letters, Cyrillic-block characters and spaces, are cut to a length
 * limit, have their spaces collapsed, and are then checked.
 */
package kz.solsaza.stepsgameandroid

import kotlin.math.roundToInt

object Validation {
    const val maxPlayerNameLength = 30
    const val dailyGoalMin = 1000
    const val dailyGoalMax = 100000
    const val dailyGoalStep = 500

    /**
     * Clamps first, then rounds to the nearest 500. For example, 1240 / 500 = 2.48 rounds to 2,
     * giving 1000, and 1250 / 500 = 2.5 rounds to 3, giving 1500.
     */
    fun normalizeDailyGoal(value: Int): Int = ((value.coerceIn(dailyGoalMin, dailyGoalMax) / dailyGoalStep.toFloat())
        .roundToInt() * dailyGoalStep)

    fun sanitizePlayerNameDraft(value: String): String = buildString {
        for (character in value) {
            if ((character == ' ') || isAllowedPlayerNameCharacter(character)) {
                append(character)
            }
            // The length is checked after appending, so the draft stops at 30 kept characters and
            // dropped characters don't count toward it.
            if (length >= maxPlayerNameLength) break
        }
    }

    fun normalizePlayerName(value: String): String = sanitizePlayerNameDraft(value)
        .trim()
        .split(Regex("\\s+"))
        .filter { it.isNotEmpty() }
        .joinToString(" ")

    fun isValidPlayerName(value: String): Boolean {
        val normalized = normalizePlayerName(value)
        return normalized.isNotEmpty() &&
            normalized.length <= maxPlayerNameLength &&
            normalized.all { character -> (character == ' ') || isAllowedPlayerNameCharacter(character) }
    }

    private fun isAllowedPlayerNameCharacter(character: Char): Boolean = (character in 'a'..'z') ||
        (character in 'A'..'Z') ||
        (character.code in 0x0400..0x04FF)
}
