/*
 * Immutable, data-only snapshot of campaign state: the active campaign, its featured, group and
 * category rows, quests, achievements and a point total.
 */
package kz.solsaza.stepsgameandroid

data class CampaignProjection(
    val activeCampaign: Campaign?,
    val featuredCampaignRows: List<CampaignCategoryRow>,
    val campaignGroupRows: List<CampaignGroupRow>,
    val categoryRows: List<CampaignCategoryRow>,
    val activeAchievements: List<CampaignAchievementRow>,
    val activeDailyQuests: List<CampaignQuestRow>,
    val activeWeeklyQuests: List<CampaignQuestRow>,
    val earnedAchievements: List<CampaignAchievementRow>,
    val earnedAchievementSections: List<EarnedAchievementSection>,
    val totalPoints: Int,
)
