/*
 * Holds one serializable campaign with its unlock options, achievements and quests, and works out
 * achievement progress once when the object is built.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

@Serializable
data class Campaign(
    val id: String,
    val alias: String?,
    val kind: String,
    val parentId: String?,
    val title: String,
    val description: String,
    val author: CampaignAuthor?,
    val iconAssetKey: String?,
    val iconUrl: String?,
    val isSelectable: Boolean,
    val accessType: String,
    val isUnlocked: Boolean,
    val softPrice: Int?,
    val canUnlockWithCurrency: Boolean,
    val canUnlockWithIap: Boolean,
    val isActive: Boolean,
    val achievements: List<Achievement>,
    val dailyQuests: List<Quest>,
    val weeklyQuests: List<Quest>,
) {
    /**
     * Counts only the achievements whose isCompleted is true.
     */
    val completedAchievementCount: Int = achievements.count(Achievement::isCompleted)

    val totalAchievementCount: Int = achievements.size

    /**
     * With no achievements this returns 0 rather than dividing by zero, which would give NaN.
     */
    val progressRatio: Float = if (totalAchievementCount == 0) {
        0f
    } else {
        // For example, 3 completed of 4 gives 0.75; the result stays between 0 and 1.
        completedAchievementCount.toFloat() / totalAchievementCount
    }
}
