/*
 * Models a serialized campaign record and converts it into the app's Campaign model, filling
 * defaults for absent fields and splitting its content items into achievements, daily quests and
 * weekly quests.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

/**
 * Only id and title must be present when decoding; every other field falls back to null or an
 * empty list.
 */
@Serializable
data class CampaignDto(
    val id: Int,
    val alias: String? = null,
    val kind: String? = null,
    val parentId: Int? = null,
    val title: String,
    val description: String? = null,
    val author: CampaignAuthorDto? = null,
    val iconAssetKey: String? = null,
    val iconUrl: String? = null,
    val isSelectable: Boolean? = null,
    val accessType: String? = null,
    val isUnlocked: Boolean? = null,
    val softPrice: Int? = null,
    val canUnlockWithCurrency: Boolean? = null,
    val canUnlockWithIap: Boolean? = null,
    val isActive: Boolean? = null,
    val achievements: List<CampaignItemDto> = emptyList(),
    val items: List<CampaignItemDto> = emptyList()
) {
    /**
     * A missing kind becomes "campaign_category", and a missing isSelectable is true only for that
     * kind. isActive compares activeId with the id as text, so id 7 matches activeId "7".
     * Completion dates are looked up by item id as text.
     */
    fun toCampaign(
        activeId: String?,
        latestCompletionDates: Map<String, String> = emptyMap(),
        language: AppLanguage = AppLanguage.Ru
    ): Campaign {
        // Uses items when it has entries and otherwise achievements; the two lists are never
        // merged.
        val contentItems = items.ifEmpty { achievements }
        // Items whose type matches none of the three filters are dropped; toQuest receives true
        // for weekly and false for daily quests.
        return Campaign(
            id = id.toString(),
            alias = alias,
            kind = kind ?: "campaign_category",
            parentId = parentId?.toString(),
            title = title,
            description = description.orEmpty(),
            author = author?.toAuthor(),
            iconAssetKey = iconAssetKey,
            iconUrl = iconUrl,
            isSelectable = isSelectable ?: ((kind ?: "campaign_category") == "campaign_category"),
            accessType = accessType ?: "free",
            isUnlocked = isUnlocked ?: true,
            softPrice = softPrice,
            canUnlockWithCurrency = canUnlockWithCurrency ?: false,
            canUnlockWithIap = canUnlockWithIap ?: false,
            isActive = activeId == id.toString(),
            achievements = contentItems
                .filter { it.type in campaignAchievementTypes }
                .map { it.toAchievement(latestCompletionDates[it.id.toString()], language) },
            dailyQuests = contentItems
                .filter { it.type == "daily_quest" }
                .map { it.toQuest(false, language) },
            weeklyQuests = contentItems
                .filter { it.type == "weekly_quest" }
                .map { it.toQuest(true, language) }
        )
    }
}
