/*
 * Serializable title record whose fields are all nullable and default to null when absent.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

@Serializable
data class FriendTitle(
    val id: Int? = null,
    val alias: String? = null,
    val name: String? = null,
    val description: String? = null,
)
