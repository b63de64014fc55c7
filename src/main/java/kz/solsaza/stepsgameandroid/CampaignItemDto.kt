/*
 * Converts one campaign item received as serialized data into either an Achievement or a Quest
 * domain model. Both conversions share the same resolution steps: values from the progress block
 * win, then values derived from the conditions, then fixed defaults. Remaining text and criteria
 * text are built in the requested language when the server gives none.
 */
package kz.solsaza.stepsgameandroid

import kotlin.math.max
import kotlinx.serialization.Serializable

/**
 * Fields with defaults or nullable types let the item decode even when those keys are absent from
 * the payload.
 */
@Serializable
data class CampaignItemDto(
    val id: Int,
    val type: String,
    val points: Int = 0,
    val isRequiredForLegendary: Boolean? = null,
    val title: String,
    val description: String? = null,
    val shortDescription: String? = null,
    val conditions: CampaignConditionsDto? = null,
    val progress: CampaignItemProgressDto? = null,
    val completedAt: String? = null,
    val completionCount: Int = 0,
    val completedPeriodKeys: List<String>? = null
) {
    fun toAchievement(
        latestCompletedAt: String? = null,
        language: AppLanguage = AppLanguage.Ru
    ) : Achievement {
        // The completion time comes first from progress, then from the item itself, then from the
        // caller's latestCompletedAt, so a caller value never overrides server data.
        val resolvedCompletedAt = progress?.completedAt ?: completedAt ?: latestCompletedAt
        // Without a progress flag, an achievement counts as completed as soon as any completion
        // time was resolved.
        val isCompleted = progress?.isCompleted ?: (resolvedCompletedAt != null)
        val current = progress?.currentValue ?: 0
        val target = resolvedTargetValue()
        val remaining = resolvedRemainingValue(current, target)
        // When the server omits isRequiredForLegendary, only items of type "category_achievement"
        // are marked as required.
        return Achievement(
            id = id.toString(),
            title = title,
            description = description ?: shortDescription.orEmpty(),
            points = points,
            type = type,
            isRequiredForLegendary = isRequiredForLegendary ?: (type == "category_achievement"),
            currentValue = current,
            targetValue = target,
            remainingValue = remaining,
            remainingText = resolvedRemainingText(remaining, language),
            isCompleted = isCompleted,
            completedAt = resolvedCompletedAt,
            criteriaText = conditions?.criteriaText(
                target = target,
                fallbackDescription = description ?: shortDescription.orEmpty(),
                language = language
            ) ?: description ?: shortDescription.orEmpty(),
            progressRatio = progress?.progressRatio?.toFloat()
                ?: progressRatio(current, target, isCompleted)
        )
    }

    fun toQuest(
        isWeekly: Boolean,
        language: AppLanguage = AppLanguage.Ru
    ): Quest {
        // Unlike achievements, a quest without a progress block is never treated as completed,
        // even if completedAt is set.
        val isCompleted = progress?.isCompleted ?: false
        val current = progress?.currentValue ?: 0
        val target = resolvedTargetValue()
        val remaining = resolvedRemainingValue(current, target)
        return Quest(
            id = id.toString(),
            title = title,
            description = description ?: shortDescription.orEmpty(),
            points = points,
            currentValue = current,
            targetValue = target,
            remainingValue = remaining,
            remainingText = resolvedRemainingText(remaining, language),
            isCompleted = isCompleted,
            isWeekly = isWeekly,
            completionCount = progress?.completionCount ?: completionCount,
            completedPeriodKeys = progress?.completedPeriodKeys ?: completedPeriodKeys.orEmpty(),
            criteriaText = conditions?.criteriaText(
                target = target,
                fallbackDescription = description ?: shortDescription.orEmpty(),
                language = language
            ) ?: description ?: shortDescription.orEmpty(),
            progressRatio = progress?.progressRatio?.toFloat()
                ?: progressRatio(current, target, isCompleted)
        )
    }

    private fun resolvedTargetValue(): Int {
        // With no progress and no conditions, the target is 0.
        return progress?.targetValue ?: conditions?.targetValue() ?: 0
    }

    private fun resolvedRemainingValue(current: Int, target: Int): Int {
        // For target 10 and current 3 the result is 7. For current 12 it is clamped to 0 rather
        // than going negative. A server-sent remainingValue is used as is.
        return progress?.remainingValue ?: max(target - current, 0)
    }

    // Prefers the server-provided text; blank text falls back to the locally built one.
    private fun resolvedRemainingText(remaining: Int, language: AppLanguage): String? {
        // The result is null when the server text is missing or blank and there are no conditions.
        return progress?.remainingText?.trim()?.takeIf { it.isNotEmpty() }
            ?: conditions?.remainingText(remaining = remaining, language = language)
    }
}
