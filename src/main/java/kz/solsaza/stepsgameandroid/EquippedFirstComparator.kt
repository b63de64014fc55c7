package kz.solsaza.stepsgameandroid

private class EquippedFirstComparator(private val equipment: Equipment) : Comparator<UserEquipmentItem> {
    /**
     * Arguments are swapped so equipped items (true) sort before unequipped ones.
     */
    override fun compare(a: UserEquipmentItem, b: UserEquipmentItem): Int =
        compareValues(equipment.isEquipped(b), equipment.isEquipped(a))
}
