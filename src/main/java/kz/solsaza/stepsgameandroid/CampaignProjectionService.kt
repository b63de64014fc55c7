/*
 * Builds a campaign screen's view data from a campaign list and an optional active id, without
 * keeping state between calls. Selectable "campaign_category" campaigns become category rows and
 * are counted under their "campaign_group" parents, and only the active category is expanded into
 * achievement, daily-quest and weekly-quest rows. Completed achievements from every campaign,
 * selectable or not, form earned sections and a merged earned list whose points are summed.
 * Featured rows take the active category first, then others ordered by a fixed string hash.
 */
package kz.solsaza.stepsgameandroid

object CampaignProjectionService {
    fun makeProjection(
        campaigns: List<Campaign>,
        activeCampaignId: String?
    ): CampaignProjection {
        val selectable = campaigns.filter { it.isSelectable && it.kind == "campaign_category" }
        // Null when the id is null or names a non-selectable or group campaign; the three active
        // row lists are then empty.
        val activeCampaign = selectable.firstOrNull { it.id == activeCampaignId }

        val categoryRows = selectable.map { CampaignCategoryRow(it, it.completedAchievementCount, it.totalAchievementCount) }
        val groupRows = campaigns.filter { it.kind == "campaign_group" }.map { campaign ->
            val count = selectable.count { it.parentId == campaign.id }
            CampaignGroupRow(campaign, count)
        }

        val activeAchievementRows = activeCampaign?.let { c -> c.achievements.map { CampaignAchievementRow(c, it) } } ?: emptyList()
        val activeDailyRows = activeCampaign?.let { c -> c.dailyQuests.map { CampaignQuestRow(c, it) } } ?: emptyList()
        val activeWeeklyRows = activeCampaign?.let { c -> c.weeklyQuests.map { CampaignQuestRow(c, it) } } ?: emptyList()

        val earnedSections = campaigns.mapNotNull { campaign ->
            val rows = campaign.achievements
                .filter { it.isCompleted }
                .map { CampaignAchievementRow(campaign, it) }
                .sortedByDescending { it.completedAt ?: "" }
            // Campaigns with no completed achievements get no section.
            if (rows.isEmpty()) null
            else EarnedAchievementSection(campaign, rows, campaign.achievements.size)
        }
        // Re-sorted so the order spans all sections rather than following campaign order.
        val earnedRows = earnedSections.flatMap { it.achievements }.sortedByDescending { it.completedAt ?: "" }

        val featuredRows = featuredRows(categoryRows, activeCampaignId)
        val totalPoints = earnedRows.sumOf { it.achievement.points }

        return CampaignProjection(
            activeCampaign = activeCampaign,
            featuredCampaignRows = featuredRows,
            campaignGroupRows = groupRows,
            categoryRows = categoryRows,
            activeAchievements = activeAchievementRows,
            activeDailyQuests = activeDailyRows,
            activeWeeklyQuests = activeWeeklyRows,
            earnedAchievements = earnedRows,
            earnedAchievementSections = earnedSections,
            totalPoints = totalPoints
        )
    }

    fun campaignsForGroup(campaigns: List<Campaign>, groupId: String): List<CampaignCategoryRow> {
        return campaigns.filter { it.isSelectable && it.kind == "campaign_category" && it.parentId == groupId }
            .map { CampaignCategoryRow(it, it.completedAchievementCount, it.totalAchievementCount) }
    }

    private fun featuredRows(rows: List<CampaignCategoryRow>, activeCampaignId: String?): List<CampaignCategoryRow> {
        val active = activeCampaignId?.let { id -> rows.firstOrNull { it.id == id } }
        val rest = rows.filter { it.id != activeCampaignId }.sortedBy { featuredRank(it.id) }
        // Gives at most two rows: the active one plus the lowest-ranked other, or the two lowest
        // when no active row matches.
        return if (active != null) listOf(active) + rest.take(1) else rest.take(2)
    }

    private fun featuredRank(id: String): Long {
        // Long arithmetic wraps on overflow, so ranks can be negative; the order is arbitrary but
        // the same on every call.
        var hash = 1125899906842597L
        for (c in id) {
            hash = hash * 31 + c.code
        }
        return hash
    }
}
