/*
 * Pairs a campaign with its completion counts for a category list.
 */
package kz.solsaza.stepsgameandroid

data class CampaignCategoryRow(
    val campaign: Campaign,
    val completedCount: Int,
    val totalCount: Int
) {
    val id: String = campaign.id
    /**
     * A zero total gives 0 instead of dividing by zero; 3 of 4 gives 0.75.
     */
    val progressRatio: Float = if (totalCount == 0) 0f else completedCount.toFloat() / totalCount
}
