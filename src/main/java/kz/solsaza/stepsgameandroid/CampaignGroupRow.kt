/*
 * Pairs a campaign group with its campaign count, keyed by the group's id.
 */
package kz.solsaza.stepsgameandroid

data class CampaignGroupRow(
    val group: Campaign,
    val campaignCount: Int
) {
    val id: String = group.id
}
