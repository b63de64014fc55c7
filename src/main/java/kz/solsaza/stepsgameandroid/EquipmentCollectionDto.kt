/*
 * Serializable transfer shape with the same four fields as EquipmentCollection.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

@Serializable
data class EquipmentCollectionDto(
    val id: Int,
    val alias: String,
    val name: String,
    val description: String? = null
) {
    /**
     * Maps each field straight across, so a null description stays null.
     */
    fun toEquipmentCollection() = EquipmentCollection(
        id = id,
        alias = alias,
        name = name,
        description = description
    )
}
