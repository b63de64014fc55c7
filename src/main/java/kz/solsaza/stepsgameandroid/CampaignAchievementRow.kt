/*
 * Pairs an achievement with its campaign, reading its id, progress ratio and completion time once
 * at construction.
 */
package kz.solsaza.stepsgameandroid

data class CampaignAchievementRow(
    val campaign: Campaign,
    val achievement: Achievement,
) {
    val id: String = achievement.id
    val progressRatio: Float = achievement.progressRatio
    val completedAt: String? = achievement.completedAt
}
