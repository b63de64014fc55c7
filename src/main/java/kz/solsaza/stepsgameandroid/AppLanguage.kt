/*
 * Lists the supported app languages with their codes and display titles, and fromCode maps a null
 * or unknown code to Ru.
 */
package kz.solsaza.stepsgameandroid

enum class AppLanguage(
    val code: String,
    val title: String
) {
    Ru(code = "ru", title = "Русский"),
    En(code = "en", title = "English");

    companion object {
        fun fromCode(code: String?): AppLanguage {
            return entries.firstOrNull { it.code == code } ?: Ru
        }
    }
}
