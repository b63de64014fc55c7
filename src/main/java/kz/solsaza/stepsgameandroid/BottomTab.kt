/*
 * Bottom navigation tabs, each carrying a Russian and an English title.
 */
package kz.solsaza.stepsgameandroid

enum class BottomTab(
    val titleRu: String,
    val titleEn: String,
) {
    Today("Сегодня", "Today"),
    Quests("Квесты", "Quests"),
    Achievements("Достижения", "Achievements"),
    Profile("Профиль", "Profile"),
}
