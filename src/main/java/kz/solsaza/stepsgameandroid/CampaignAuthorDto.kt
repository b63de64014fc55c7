/*
 * Turns a serialized author entry into a CampaignAuthor, trimming both fields and returning null
 * when neither has text left.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

@Serializable
data class CampaignAuthorDto(
    val name: String? = null,
    val description: String? = null
) {
    fun toAuthor(): CampaignAuthor? {
        // Whitespace-only text becomes null, so "  " counts as absent; a description alone still
        // yields an author.
        val normalizedName = name?.trim()?.takeIf { it.isNotBlank() }
        val normalizedDescription = description?.trim()?.takeIf { it.isNotBlank() }
        return if (normalizedName != null || normalizedDescription != null) {
            CampaignAuthor(
                name = normalizedName,
                description = normalizedDescription
            )
        } else {
            null
        }
    }
}
