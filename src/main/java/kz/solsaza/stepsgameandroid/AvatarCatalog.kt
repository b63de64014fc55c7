/*
 * Groups avatar options into titled, ordered sections, falling back to nine built-in basic avatars
 * when the catalog has no avatars. Avatars are grouped by category id and sections are ordered by
 * the category's sortOrder, then its name.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

@Serializable
data class AvatarCatalog(
    val categories: List<AvatarCategory> = emptyList(),
    val avatars: List<PlayerAvatarOption> = emptyList()
) {
    fun sections(language: AppLanguage): List<PlayerAvatarSection> {
        if (avatars.isEmpty()) {
            val fallbackName = if (language == AppLanguage.Ru) "Базовые" else "Basic"
            // An empty avatar list ignores any categories and yields one section with id "basic".
            return listOf(PlayerAvatarSection("basic", fallbackName, fallbackAvatars()))
        }

        val categoriesById = categories.associateBy { it.id }
        // Avatars without a category are grouped under -1
        val avatarsByCategory = avatars.groupBy { it.categoryId ?: -1 }

        // Groups whose id matches no category, including -1, sort last at Int.MAX_VALUE with an
        // empty name; sortedWith is stable, so they keep the order in which groupBy first met
        // them.
        return avatarsByCategory
            .entries
            .sortedWith(
                compareBy<Map.Entry<Int, List<PlayerAvatarOption>>> { categoriesById[it.key]?.sortOrder ?: Int.MAX_VALUE }
                    .thenBy { categoriesById[it.key]?.name ?: "" }
            )
            .map { (categoryId, categoryAvatars) ->
                val category = categoriesById[categoryId]
                // The id is the numeric category id as text, so uncategorized avatars get "-1".
                PlayerAvatarSection(
                    id = categoryId.toString(),
                    title = category?.name ?: if (language == AppLanguage.Ru) "Базовые" else "Basic",
                    avatars = categoryAvatars
                )
            }
    }

    companion object {
        /**
         * Builds resource names avatar_basic_01 through avatar_basic_09, passing each name as both
         * the first and third argument.
         */
        fun fallbackAvatars(): List<PlayerAvatarOption> =
            (1..9).map { index ->
                val resourceName = "avatar_basic_%02d".format(index)
                PlayerAvatarOption(
                    resourceName,
                    null,
                    resourceName,
                    null,
                    null,
                    null,
                    null,
                    false,
                    false
                )
            }
    }
}
