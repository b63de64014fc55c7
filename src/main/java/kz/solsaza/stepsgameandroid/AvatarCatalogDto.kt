/*
 * Maps a decoded avatar catalog into the app's AvatarCatalog, converting categories and avatars
 * one-to-one in their list order; absent lists decode as empty.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

@Serializable
data class AvatarCatalogDto(
    val categories: List<AvatarCategoryDto> = emptyList(),
    val avatars: List<AvatarDto> = emptyList()
) {
    fun toCatalog(): AvatarCatalog =
        AvatarCatalog(
            categories = categories.map {
                AvatarCategory(
                    id = it.id,
                    name = it.name,
                    sortOrder = it.sortOrder ?: 0
                )
            },
            avatars = avatars.map {
                PlayerAvatarOption(
                    id = it.id.toString(),
                    backendId = it.id,
                    assetKey = it.assetKey,
                    imageUrl = it.imageUrl,
                    name = it.name,
                    description = it.description,
                    categoryId = it.categoryId,
                    isDefault = it.isDefault ?: false,
                    isSelected = it.isSelected ?: false
                )
            }
        )
}
