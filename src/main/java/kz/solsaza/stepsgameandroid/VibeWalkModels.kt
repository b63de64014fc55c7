/*
 * Helpers for equipment, campaign progress text, notifications and images. Equipment lookups use
 * the `equipped` slot-to-id map first and fall back to each item's own `isEquipped` flag. The text
 * helpers produce Russian or English output and format numbers with a space as the thousands
 * separator. Asset keys map to drawable resources, with a default image for any unknown key.
 */
package kz.solsaza.stepsgameandroid

import java.util.Locale

const val API_VERSION = 1
const val BOOTSTRAP_VERSION = 9
internal val campaignAchievementTypes = setOf(
    "category_achievement",
    "hidden_passive_achievement",
    "legendary_achievement"
)

/**
 * The slot map wins if its id is found in the inventory. If the map has no entry, or its id
 * matches no item, the first item of that slot flagged `isEquipped` is returned. The result is
 * null if neither source matches.
 */
fun Equipment.equippedItem(slot: String): UserEquipmentItem? {
    equipped[slot]?.let { equippedId ->
        inventory.firstOrNull { it.userEquipmentItemId == equippedId }?.let { return it }
    }
    return inventory.firstOrNull { item ->
        item.item.slot == slot && item.isEquipped
    }
}

/**
 * Either source is enough on its own, so more than one item of the same slot can count as equipped
 * at once.
 */
fun Equipment.isEquipped(item: UserEquipmentItem): Boolean =
    equipped[item.item.slot] == item.userEquipmentItemId || item.isEquipped

/**
 * Keeps the first matching item per slot in inventory order. This can differ from `equippedItem`
 * when an earlier flagged item precedes the item the map names.
 */
fun Equipment.equippedItems(): List<UserEquipmentItem> =
    inventory
        .filter(::isEquipped)
        .distinctBy { it.item.slot }

internal fun formattedCampaignValue(
    value: Int,
    metric: CampaignProgressMetric,
    language: AppLanguage
): String {
    // Locale.US makes the grouping separator a comma, which is then swapped for a space. For
    // example, 12345 becomes "12,345" and then "12 345", and -1234 becomes "-1 234".
    val number = String.format(Locale.US, "%,d", value).replace(',', ' ')
    return when (metric) {
        CampaignProgressMetric.Steps -> "$number ${if (language == AppLanguage.Ru) "шагов" else "steps"}"
        CampaignProgressMetric.ActiveEnergyKcal -> "$number ${if (language == AppLanguage.Ru) "ккал" else "kcal"}"
        CampaignProgressMetric.StairsEquivalent -> "$number ${if (language == AppLanguage.Ru) "этажей" else "floors"}"
        CampaignProgressMetric.Days -> "$number ${if (language == AppLanguage.Ru) "дн." else "days"}"
        // Generic progress shows the bare number with no unit.
        CampaignProgressMetric.Generic -> number
    }
}

fun progressRatio(current: Int, target: Int, completed: Boolean): Float {
    // A completed goal reads as full even if current is zero.
    if (completed) return 1f
    // A zero or negative target yields 0 rather than dividing by it.
    if (target <= 0) return 0f
    // For example, 3000 of 10000 gives 0.3, and 15000 of 10000 is clamped to 1.
    return (current.toFloat() / target.toFloat()).coerceIn(0f, 1f)
}

/**
 * Any unrecognised kind falls through to the per-day wording, and the value is inserted as given.
 */
internal fun localizedCriteria(language: AppLanguage, kind: String, value: String): String =
    when (kind) {
        "lessThan" -> if (language == AppLanguage.Ru) "Меньше $value" else "Less than $value"
        "week" -> if (language == AppLanguage.Ru) "$value за неделю" else "$value in week"
        "campaign" -> if (language == AppLanguage.Ru) "$value в кампании" else "$value in campaign"
        else -> if (language == AppLanguage.Ru) "$value за день" else "$value in day"
    }

/**
 * Both bounds are formatted as steps, so 5000 and 10000 give "Between 5 000 steps and 10 000
 * steps".
 */
internal fun localizedBetweenCriteria(min: Int, max: Int, language: AppLanguage): String {
    val minText = formattedCampaignValue(min, CampaignProgressMetric.Steps, language)
    val maxText = formattedCampaignValue(max, CampaignProgressMetric.Steps, language)
    return if (language == AppLanguage.Ru) {
        "От $minText до $maxText"
    } else {
        "Between $minText and $maxText"
    }
}

/**
 * The steps and time strings are inserted unformatted, so callers supply already formatted text.
 */
internal fun localizedTimeCriteria(language: AppLanguage, isBefore: Boolean, time: String, steps: String): String =
    if (language == AppLanguage.Ru) {
        "$steps ${if (isBefore) "до" else "после"} $time"
    } else {
        "$steps ${if (isBefore) "before" else "after"} $time"
    }

/**
 * Duplicates are removed before filtering, so only the first entry per id is kept. If that first
 * copy is blank, a later copy with text is still dropped.
 */
fun visibleNotifications(notifications: List<BackendNotification>): List<BackendNotification> =
    notifications
        .distinctBy { it.id }
        .filter { it.title.isNotBlank() && it.body.isNotBlank() }

/**
 * Null or unmapped keys get the default steps image. Some icon keys reuse the same drawables as
 * the matching campaign group keys.
 */
fun drawableForAssetKey(assetKey: String?): Int =
    when (assetKey) {
        "avatar_default" -> R.drawable.vw_avatar_default
        "avatar_basic_01" -> R.drawable.vw_avatar_basic_01
        "avatar_basic_02" -> R.drawable.vw_avatar_basic_02
        "avatar_basic_03" -> R.drawable.vw_avatar_basic_03
        "avatar_basic_04" -> R.drawable.vw_avatar_basic_04
        "avatar_basic_05" -> R.drawable.vw_avatar_basic_05
        "avatar_basic_06" -> R.drawable.vw_avatar_basic_06
        "avatar_basic_07" -> R.drawable.vw_avatar_basic_07
        "avatar_basic_08" -> R.drawable.vw_avatar_basic_08
        "avatar_basic_09" -> R.drawable.vw_avatar_basic_09
        "campaign_almaty" -> R.drawable.vw_campaign_almaty
        "campaign_group_cities" -> R.drawable.vw_campaign_group_cities
        "campaign_group_books" -> R.drawable.vw_campaign_group_books
        "campaign_group_games" -> R.drawable.vw_campaign_group_games
        "campaign_lotr" -> R.drawable.vw_campaign_lotr
        "campaign_witcher" -> R.drawable.vw_campaign_witcher
        "campaign_bonus_level" -> R.drawable.vw_campaign_bonus_level
        "equipment_center_hero" -> R.drawable.vw_equipment_center_hero
        "equipment_slot_bg_epic" -> R.drawable.vw_equipment_slot_bg_epic
        "equipment_slot_bg_gray" -> R.drawable.vw_equipment_slot_bg_gray
        "equipment_slot_bg_green" -> R.drawable.vw_equipment_slot_bg_green
        "equipment_slot_bg_orange" -> R.drawable.vw_equipment_slot_bg_orange
        "equipment_slot_default_hat" -> R.drawable.vw_equipment_slot_default_hat
        "equipment_slot_default_pet" -> R.drawable.vw_equipment_slot_default_pet
        "equipment_slot_default_gadget" -> R.drawable.vw_equipment_slot_default_gadget
        "equipment_slot_default_jacket" -> R.drawable.vw_equipment_slot_default_jacket
        "equipment_slot_default_boots" -> R.drawable.vw_equipment_slot_default_boots
        "equipment_slot_default_pants" -> R.drawable.vw_equipment_slot_default_pants
        "equipment_slot_default_shirt" -> R.drawable.vw_equipment_slot_default_shirt
        "equipment_slot_default_pendant" -> R.drawable.vw_equipment_slot_default_pendant
        "vibe_walk_brand" -> R.drawable.vw_vibe_walk_brand
        "vibe_walk_brand_current" -> R.drawable.vw_vibe_walk_brand_current
        "icon_category_map" -> R.drawable.vw_15_map
        "icon_group_cities" -> R.drawable.vw_campaign_group_cities
        "icon_group_games" -> R.drawable.vw_campaign_group_games
        "icon_group_books" -> R.drawable.vw_campaign_group_books
        "icon_achievement_medal" -> R.drawable.vw_12_medal
        "icon_achievement_hidden" -> R.drawable.vw_passive_achievement_category
        "icon_achievement_legendary" -> R.drawable.vw_legendary_achievement_category
        "quest_clock" -> R.drawable.vw_quest_clock
        "quest_calendar" -> R.drawable.vw_quest_calendar
        else -> R.drawable.vw_vibe_walk_steps
    }
