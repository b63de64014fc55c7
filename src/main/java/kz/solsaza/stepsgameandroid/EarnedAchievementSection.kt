/*
 * Groups a campaign's earned achievement rows with its total, deriving the earned count and
 * progress ratio.
 */
package kz.solsaza.stepsgameandroid

data class EarnedAchievementSection(
    val campaign: Campaign,
    val achievements: List<CampaignAchievementRow>,
    val totalCount: Int
) {
    val id: String = campaign.id
    val earnedCount: Int = achievements.size
    /**
     * A zero total yields 0f instead of NaN; for example, 3 earned of 4 gives 0.75.
     */
    val progressRatio: Float = if (totalCount == 0) 0f else earnedCount.toFloat() / totalCount
    val hidesTotalCount: Boolean =
        campaign.kind == "passive_hidden_category" || campaign.kind == "legendary_category"
}
