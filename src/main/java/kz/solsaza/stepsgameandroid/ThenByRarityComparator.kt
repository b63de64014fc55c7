package kz.solsaza.stepsgameandroid

private class ThenByRarityComparator(
    private val baseComparator: Comparator<UserEquipmentItem>,
    private val model: VibeWalkViewModel
) : Comparator<UserEquipmentItem> {
    override fun compare(a: UserEquipmentItem, b: UserEquipmentItem): Int {
        val previousCompare = baseComparator.compare(a, b)
        if (previousCompare != 0) return previousCompare
        // Operands are swapped so a higher rarity rank sorts first; equal ranks return zero.
        return compareValues(model.equipmentRarityRank(b.item.rarity), model.equipmentRarityRank(a.item.rarity))
    }
}
