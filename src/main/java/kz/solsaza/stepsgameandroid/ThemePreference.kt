/*
 * Theme choices, each pairing a code with Russian and English titles.
 */
package kz.solsaza.stepsgameandroid

enum class ThemePreference(val code: String, val titleRu: String, val titleEn: String) {
    System("system", "Как в системе", "System"),
    Light("light", "Светлая", "Light"),
    Dark("dark", "Темная", "Dark");

    companion object {
        /**
         * Null or unknown codes fall back to System.
         */
        fun fromCode(code: String?): ThemePreference = entries.firstOrNull { it.code == code } ?: System
    }
}
