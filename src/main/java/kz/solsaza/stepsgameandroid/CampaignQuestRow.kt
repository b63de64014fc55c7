/*
 * Pairs a quest with its campaign; id mirrors the quest's id.
 */
package kz.solsaza.stepsgameandroid

data class CampaignQuestRow(val campaign: Campaign, val quest: Quest) {
    val id: String = quest.id
}
