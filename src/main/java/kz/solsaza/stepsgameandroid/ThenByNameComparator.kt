package kz.solsaza.stepsgameandroid

private class ThenByNameComparator(private val baseComparator: Comparator<UserEquipmentItem>) : Comparator<UserEquipmentItem> {
    override fun compare(a: UserEquipmentItem, b: UserEquipmentItem): Int {
        val previousCompare = baseComparator.compare(a, b)
        // The name only breaks ties when the base comparator reports equality.
        if (previousCompare != 0) return previousCompare
        return compareValues(a.item.name, b.item.name)
    }
}
