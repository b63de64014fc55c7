/*
 * Holds an optional author name and description, flagging whether either has non-blank text to
 * show.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

@Serializable
data class CampaignAuthor(
    val name: String? = null,
    val description: String? = null
) {
    val hasDisplayContent: Boolean = !name.isNullOrBlank() || !description.isNullOrBlank()
}
