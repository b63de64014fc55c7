package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

/** Мысль героя: id + короткий текст. */
@Serializable
data class HeroThoughtDto(val id: String, val text: String)
