package kz.solsaza.stepsgameandroid

/**
 * imageRes defaults to null, so a tile can be built without any image.
 */
private class EquipmentCategoryTileModel(
    val slot: EquipmentSlotKind,
    val title: String,
    val imageRes: Int? = null,
    val onClick: () -> Unit
)
