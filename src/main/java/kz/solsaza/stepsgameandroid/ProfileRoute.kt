/*
 * Lists profile screens; four Character-prefixed entries mirror unprefixed ones with the same
 * suffix.
 */
package kz.solsaza.stepsgameandroid

enum class ProfileRoute {
    Character,
    CharacterAvatar,
    CharacterName,
    CharacterTitle,
    CharacterFriends,
    Avatar,
    Name,
    Title,
    Friends,
    Language,
    Theme,
    Api
}
