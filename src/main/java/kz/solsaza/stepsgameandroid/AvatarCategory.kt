/*
 * Category record for the catalog; a missing sort order from the payload arrives here as 0.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

@Serializable
data class AvatarCategory(val id: Int, val name: String, val sortOrder: Int)
