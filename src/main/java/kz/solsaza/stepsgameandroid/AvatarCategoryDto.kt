/*
 * Models one avatar category for kotlinx serialization.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

/**
 * Absent description or sortOrder decode as null; the other fields are required.
 */
@Serializable
data class AvatarCategoryDto(
    val id: Int,
    val alias: String,
    val name: String,
    val description: String? = null,
    val sortOrder: Int? = null
)
