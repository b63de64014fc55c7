/*
 * Groups a list of avatar options under a titled, identified section.
 */
package kz.solsaza.stepsgameandroid

data class PlayerAvatarSection(
    val id: String,
    val title: String,
    val avatars: List<PlayerAvatarOption>,
)
