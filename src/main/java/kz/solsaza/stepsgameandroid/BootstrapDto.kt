/*
 * Turns a deserialized bootstrap response into the app's BootstrapSnapshot model. toSnapshot first
 * settles the language, the active campaign id and a map of completion dates, then passes these to
 * each campaign's toCampaign conversion. Any part missing from the payload is filled with a fixed
 * default.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

/**
 * Every property is nullable or defaults to an empty list, so a payload that leaves out any key
 * still deserializes.
 */
@Serializable
data class BootstrapDto(
    val meta: BootstrapMetaDto? = null,
    val user: UserDto? = null,
    val lifetimeStats: LifetimeStatsDto? = null,
    val wallet: WalletDto? = null,
    val equipment: EquipmentDto? = null,
    val heroThought: HeroThoughtDto? = null,
    val avatarCatalog: AvatarCatalogDto? = null,
    val categories: List<CampaignDto> = emptyList(),
    val campaigns: List<CampaignDto> = emptyList(),
    val latestCompletions: List<CompletionDto> = emptyList(),
    val notifications: List<NotificationDto> = emptyList(),
) {
    /**
     * Has no side effects and can be called again, for example with a different languageOverride,
     * to rebuild the snapshot.
     */
    fun toSnapshot(languageOverride: AppLanguage? = null): BootstrapSnapshot {
        // Fall back to categories when the campaigns list is empty.
        val contractCampaigns = campaigns.ifEmpty { categories }
        // An explicit override wins over the user's stored locale code.
        val language = languageOverride ?: AppLanguage.fromCode(user?.locale)
        // The user's activeCategoryId wins even if no campaign carries that id. Otherwise the
        // first campaign whose isActive is exactly true is used, and the value is null if there is
        // none. The same id goes to every toCampaign call and into the snapshot.
        val activeCampaignId = user?.activeCategoryId?.toString()
            ?: contractCampaigns.firstOrNull { it.isActive == true }?.id?.toString()
        val completionDates = buildMap {
            latestCompletions.forEach { completion ->
                val completedAt = completion.completedAt ?: return@forEach
                // Completions without a date are skipped, and putIfAbsent keeps the first one in
                // list order. If achievement 7 appears with date A and then date B, the map holds
                // "7" → A.
                putIfAbsent(completion.achievementId.toString(), completedAt)
            }
        }
        // Nested avatar fields take precedence over the flat user fields. Missing counts become 0,
        // the profile defaults to public, and blank names or thoughts get fixed fallback text.
        return BootstrapSnapshot(
            profile = PlayerProfile(
                id = user?.id?.toString() ?: "backend",
                displayName = user?.displayName?.takeIf { it.isNotBlank() } ?: "Герой",
                email = user?.email,
                avatarId = user?.avatar?.id ?: user?.avatarId,
                avatarAssetKey = user?.avatar?.assetKey ?: user?.avatarAssetKey ?: "avatar_default",
                avatarImageUrl = user?.avatar?.imageUrl,
                friendCode = user?.friendCode,
                friendCount = user?.friendCount ?: 0,
                title = user?.selectedTitle?.name,
                availableTitles = user?.availableTitles.orEmpty().map { title ->
                    PlayerTitle(
                        id = title.id,
                        name = title.name,
                        description = title.description,
                        isSelected = title.isSelected ?: false,
                    )
                },
                isPublicProfile = user?.isPublicProfile ?: true,
            ),
            wallet = Wallet(softCurrencyBalance = wallet?.softCurrencyBalance ?: 0),
            equipment = equipment?.toEquipment() ?: Equipment.empty,
            lifetimeStats = LifetimeStats(
                steps = lifetimeStats?.steps ?: 0,
                distanceMeters = lifetimeStats?.distanceMeters ?: 0,
                flights = lifetimeStats?.flights ?: 0,
                activeEnergyKcal = lifetimeStats?.activeEnergyKcal ?: 0,
                achievementPoints = lifetimeStats?.achievementPoints ?: 0,
                completedAchievementsCount = lifetimeStats?.completedAchievementsCount ?: 0,
            ),
            avatarCatalog = avatarCatalog?.toCatalog() ?: AvatarCatalog(),
            campaigns = contractCampaigns.map { dto ->
                dto.toCampaign(activeCampaignId, completionDates, language)
            },
            heroThought = heroThought?.text?.takeIf { it.isNotBlank() }
                ?: "Каждый шаг двигает историю вперед.",
            notifications = notifications.map { dto ->
                BackendNotification(
                    id = dto.id,
                    title = dto.title,
                    body = dto.body,
                    type = dto.type,
                    points = dto.points,
                    completionId = dto.completionId,
                    completionIds = dto.completionIds,
                    achievementId = dto.achievementId,
                    achievementType = dto.achievementType,
                    icon = dto.icon,
                    createdAt = dto.completedAt,
                )
            },
            activeCampaignId = activeCampaignId,
        )
    }
}
