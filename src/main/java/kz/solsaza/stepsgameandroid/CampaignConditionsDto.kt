/*
 * Decodes a campaign's conditions from JSON and turns whichever condition is set into display
 * values. targetValue picks one number through a fixed chain of fields. primaryMetric picks the
 * unit used to format numbers, and remainingText and criteriaText pass that unit to
 * formattedCampaignValue and the localized helpers. The nested raw copy is consulted only after
 * every top-level field in a method's own order is null, so a wrapped set of conditions still
 * yields values.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * SerialName gives the snake_case key written on encode, and JsonNames lets decoding also accept
 * the camelCase key. Every field defaults to null, so keys missing from the JSON decode without
 * error. raw accepts only its snake_case key.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class CampaignConditionsDto(
    @SerialName("total_steps_in_category") @JsonNames("totalStepsInCategory") val totalStepsInCategory: Int? = null,
    @SerialName("total_active_calories_in_category") @JsonNames("totalActiveCaloriesInCategory") val totalActiveCaloriesInCategory: Int? = null,
    @SerialName("total_stairs_equivalent_in_category") @JsonNames("totalStairsEquivalentInCategory") val totalStairsEquivalentInCategory: Int? = null,
    @SerialName("steps_in_day") @JsonNames("stepsInDay") val stepsInDay: Int? = null,
    @SerialName("steps_in_day_at_least") @JsonNames("stepsInDayAtLeast") val stepsInDayAtLeast: Int? = null,
    @SerialName("steps_in_day_less_than") @JsonNames("stepsInDayLessThan") val stepsInDayLessThan: Int? = null,
    @SerialName("steps_in_day_between") @JsonNames("stepsInDayBetween") val stepsInDayBetween: StepRangeConditionDto? = null,
    @SerialName("active_calories_in_day") @JsonNames("activeCaloriesInDay") val activeCaloriesInDay: Int? = null,
    @SerialName("active_calories_in_day_less_than") @JsonNames("activeCaloriesInDayLessThan") val activeCaloriesInDayLessThan: Int? = null,
    @SerialName("steps_in_week") @JsonNames("stepsInWeek") val stepsInWeek: Int? = null,
    @SerialName("active_calories_in_week") @JsonNames("activeCaloriesInWeek") val activeCaloriesInWeek: Int? = null,
    @SerialName("days_in_week_with_at_least_steps") @JsonNames("daysInWeekWithAtLeastSteps") val daysInWeekWithAtLeastSteps: DaysInWeekConditionDto? = null,
    @SerialName("steps_while_app_not_opened_at_least") @JsonNames("stepsWhileAppNotOpenedAtLeast") val stepsWhileAppNotOpenedAtLeast: Int? = null,
    @SerialName("steps_before_local_time") @JsonNames("stepsBeforeLocalTime") val stepsBeforeLocalTime: TimedStepsConditionDto? = null,
    @SerialName("steps_after_local_time") @JsonNames("stepsAfterLocalTime") val stepsAfterLocalTime: TimedStepsConditionDto? = null,
    @SerialName("previous_day_steps_at_least") @JsonNames("previousDayStepsAtLeast") val previousDayStepsAtLeast: Int? = null,
    @SerialName("current_day_steps_less_than") @JsonNames("currentDayStepsLessThan") val currentDayStepsLessThan: Int? = null,
    @SerialName("difference_between_two_consecutive_days_steps_at_least") @JsonNames("differenceBetweenTwoConsecutiveDaysStepsAtLeast") val differenceBetweenTwoConsecutiveDaysStepsAtLeast: Int? = null,
    @SerialName("weekend_total_steps_less_than") @JsonNames("weekendTotalStepsLessThan") val weekendTotalStepsLessThan: Int? = null,
    @SerialName("saturday_steps_less_than") @JsonNames("saturdayStepsLessThan") val saturdayStepsLessThan: Int? = null,
    @SerialName("sunday_steps_less_than") @JsonNames("sundayStepsLessThan") val sundayStepsLessThan: Int? = null,
    @SerialName("time_window_steps") @JsonNames("timeWindowSteps") val timeWindowSteps: TimeWindowStepsConditionDto? = null,
    @SerialName("weekly_steps_range") @JsonNames("weeklyStepsRange") val weeklyStepsRange: StepsRangeProgressConditionDto? = null,
    @SerialName("raw") val raw: CampaignConditionsDto? = null
) {
    // Returns the first non-null candidate in this order. Range and compound conditions supply one
    // part each: stepsInDayBetween gives its max (min 5000, max 8000 gives 8000),
    // daysInWeekWithAtLeastSteps gives its day count rather than its step count, and the two
    // window conditions give occurrences. If raw is present, its result ends the chain even when
    // it is 0. The final 0 is reached only when raw is null.
    fun targetValue(): Int =
        totalStepsInCategory
            ?: totalActiveCaloriesInCategory
            ?: totalStairsEquivalentInCategory
            ?: stepsInDay
            ?: stepsInDayAtLeast
            ?: stepsInDayLessThan
            ?: stepsInDayBetween?.max
            ?: activeCaloriesInDay
            ?: activeCaloriesInDayLessThan
            ?: stepsInWeek
            ?: activeCaloriesInWeek
            ?: daysInWeekWithAtLeastSteps?.days
            ?: stepsWhileAppNotOpenedAtLeast
            ?: stepsBeforeLocalTime?.steps
            ?: stepsAfterLocalTime?.steps
            ?: previousDayStepsAtLeast
            ?: currentDayStepsLessThan
            ?: differenceBetweenTwoConsecutiveDaysStepsAtLeast
            ?: weekendTotalStepsLessThan
            ?: saturdayStepsLessThan
            ?: sundayStepsLessThan
            ?: timeWindowSteps?.occurrences
            ?: weeklyStepsRange?.occurrences
            ?: raw?.targetValue()
            ?: 0

    // The category-wide totals are tested first, in targetValue's order, so with
    // totalActiveCaloriesInCategory = 500 and stepsInDay = 8000 both give calories. Among the
    // other fields, step fields are tested before calorie fields.
    private fun primaryMetric(): CampaignProgressMetric =
        when {
            totalStepsInCategory != null -> CampaignProgressMetric.Steps
            totalActiveCaloriesInCategory != null -> CampaignProgressMetric.ActiveEnergyKcal
            totalStairsEquivalentInCategory != null -> CampaignProgressMetric.StairsEquivalent
            // Covers every per-day, per-week and timed step condition, so an object with only
            // timeWindowSteps or weeklyStepsRange still formats its occurrences as steps.
            stepsInDay != null ||
                stepsInDayAtLeast != null ||
                stepsInDayLessThan != null ||
                stepsInDayBetween != null ||
                stepsInWeek != null ||
                stepsWhileAppNotOpenedAtLeast != null ||
                stepsBeforeLocalTime != null ||
                stepsAfterLocalTime != null ||
                previousDayStepsAtLeast != null ||
                currentDayStepsLessThan != null ||
                differenceBetweenTwoConsecutiveDaysStepsAtLeast != null ||
                weekendTotalStepsLessThan != null ||
                saturdayStepsLessThan != null ||
                sundayStepsLessThan != null ||
                timeWindowSteps != null ||
                weeklyStepsRange != null -> CampaignProgressMetric.Steps
            // Reached only when no step field is set, so stepsInDay plus activeCaloriesInDay
            // formats as steps.
            activeCaloriesInDay != null ||
                activeCaloriesInDayLessThan != null ||
                activeCaloriesInWeek != null -> CampaignProgressMetric.ActiveEnergyKcal
            // Tested after the step fields, although its own threshold is in steps, because its
            // target is the number of days.
            daysInWeekWithAtLeastSteps != null -> CampaignProgressMetric.Days
            // Recurses into the wrapped conditions. A raw that itself has a raw keeps recursing
            // until a field matches or Generic is returned.
            raw != null -> raw.primaryMetric()
            else -> CampaignProgressMetric.Generic
        }

    // Formats the caller's remaining amount in the same unit as the target. The number is not
    // clamped here, so a negative remainder is formatted as given.
    fun remainingText(remaining: Int, language: AppLanguage): String =
        formattedCampaignValue(remaining, primaryMetric(), language)

    fun criteriaText(target: Int, fallbackDescription: String, language: AppLanguage): String {
        // Formatted once with primaryMetric's unit. The days, between and time branches below
        // build their text from their own fields and do not use this string or target.
        val formattedTarget = formattedCampaignValue(target, primaryMetric(), language)
        // Branches are tested top to bottom, so when several fields are set the earliest group
        // decides the wording. For example, totalStepsInCategory together with stepsInWeek gives
        // the "campaign" text.
        return when {
            totalStepsInCategory != null ||
                totalActiveCaloriesInCategory != null ||
                totalStairsEquivalentInCategory != null -> localizedCriteria(language, "campaign", formattedTarget)
            stepsInWeek != null || activeCaloriesInWeek != null -> localizedCriteria(language, "week", formattedTarget)
            // Joins two separately formatted values, days and steps, with a language-specific
            // word. For example, days 3 and steps 10000 reads as the days value, then "with", then
            // the steps value.
            daysInWeekWithAtLeastSteps != null -> if (language == AppLanguage.Ru) {
                "${formattedCampaignValue(daysInWeekWithAtLeastSteps.days, CampaignProgressMetric.Days, language)} по ${formattedCampaignValue(daysInWeekWithAtLeastSteps.steps, CampaignProgressMetric.Steps, language)}"
            } else {
                "${formattedCampaignValue(daysInWeekWithAtLeastSteps.days, CampaignProgressMetric.Days, language)} with ${formattedCampaignValue(daysInWeekWithAtLeastSteps.steps, CampaignProgressMetric.Steps, language)}"
            }
            // All upper-bound conditions share the "lessThan" wording with the already formatted
            // target.
            stepsInDayLessThan != null ||
                activeCaloriesInDayLessThan != null ||
                currentDayStepsLessThan != null ||
                weekendTotalStepsLessThan != null ||
                saturdayStepsLessThan != null ||
                sundayStepsLessThan != null -> localizedCriteria(language, "lessThan", formattedTarget)
            // Passes the raw min and max, so the range is shown in full rather than only its max
            // as in targetValue.
            stepsInDayBetween != null -> localizedBetweenCriteria(stepsInDayBetween.min, stepsInDayBetween.max, language)
            // The time value is forwarded unchanged, and the step count is formatted here as
            // steps.
            stepsBeforeLocalTime != null -> localizedTimeCriteria(
                language = language,
                isBefore = true,
                time = stepsBeforeLocalTime.time,
                steps = formattedCampaignValue(stepsBeforeLocalTime.steps, CampaignProgressMetric.Steps, language)
            )
            stepsAfterLocalTime != null -> localizedTimeCriteria(
                language = language,
                isBefore = false,
                time = stepsAfterLocalTime.time,
                steps = formattedCampaignValue(stepsAfterLocalTime.steps, CampaignProgressMetric.Steps, language)
            )
            // The wrapped conditions reuse the same target and fallback but choose their own
            // wording and their own primaryMetric unit.
            raw != null -> raw.criteriaText(target, fallbackDescription, language)
            // Reached by fields without a branch above, such as stepsInDay, stepsInDayAtLeast,
            // previousDayStepsAtLeast or timeWindowSteps. For example, stepsInDay = 10000 with
            // target 10000 gives the "day" text. A target of 0 or below shows fallbackDescription
            // instead.
            target > 0 -> localizedCriteria(language, "day", formattedTarget)
            else -> fallbackDescription
        }
    }
}
