/*
 * Defines the eight equipment slots, each pairing a lowercase storage key with a placeholder
 * drawable and singular and plural labels. Each label passes Russian and English text to the
 * state's t method, and fromRawValue turns a stored key back into a slot.
 */
package kz.solsaza.stepsgameandroid

/**
 * rawValue is the key that fromRawValue matches against, and defaultDrawable is the resource id of
 * the slot's placeholder image.
 */
enum class EquipmentSlotKind(
    val rawValue: String,
    val defaultDrawable: Int,
) {
    Hat("hat", R.drawable.vw_equipment_slot_default_hat),
    Pendant("pendant", R.drawable.vw_equipment_slot_default_pendant),
    Shirt("shirt", R.drawable.vw_equipment_slot_default_shirt),
    Jacket("jacket", R.drawable.vw_equipment_slot_default_jacket),
    Gadget("gadget", R.drawable.vw_equipment_slot_default_gadget),
    Pants("pants", R.drawable.vw_equipment_slot_default_pants),
    Boots("boots", R.drawable.vw_equipment_slot_default_boots),
    Pet("pet", R.drawable.vw_equipment_slot_default_pet),
    ;

    fun title(state: VibeWalkUiState): String = when (this) {
        Hat -> state.t("Шапка", "Hat")
        Pendant -> state.t("Кулон", "Pendant")
        Shirt -> state.t("Рубашка", "Shirt")
        Jacket -> state.t("Куртка", "Jacket")
        Gadget -> state.t("Гаджет", "Gadget")
        Pants -> state.t("Штаны", "Pants")
        Boots -> state.t("Ботинки", "Boots")
        Pet -> state.t("Питомец", "Pet")
    }

    /**
     * This is the plural counterpart of title; Pants and Boots use the same words in both.
     */
    fun categoryTitle(state: VibeWalkUiState): String = when (this) {
        Hat -> state.t("Шапки", "Hats")
        Pendant -> state.t("Кулоны", "Pendants")
        Shirt -> state.t("Рубашки", "Shirts")
        Jacket -> state.t("Куртки", "Jackets")
        Gadget -> state.t("Гаджеты", "Gadgets")
        Pants -> state.t("Штаны", "Pants")
        Boots -> state.t("Ботинки", "Boots")
        Pet -> state.t("Питомцы", "Pets")
    }

    companion object {
        /**
         * Matching is exact and case-sensitive, and an unknown key yields Hat instead of throwing,
         * so "Hat" or "" also return Hat.
         */
        fun fromRawValue(value: String): EquipmentSlotKind = entries.firstOrNull { it.rawValue == value } ?: Hat
    }
}
