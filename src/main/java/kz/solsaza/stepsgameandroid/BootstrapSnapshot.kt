/*
 * Bundles the player's profile, wallet, equipment, stats, avatars, campaigns and notifications
 * into one serializable snapshot, with a default for every field.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.Serializable

@Serializable
data class BootstrapSnapshot(
    val profile: PlayerProfile = PlayerProfile(),
    val wallet: Wallet = Wallet(),
    val equipment: Equipment = Equipment.empty,
    val lifetimeStats: LifetimeStats = LifetimeStats(),
    val avatarCatalog: AvatarCatalog = AvatarCatalog(),
    val campaigns: List<Campaign> = emptyList(),
    val heroThought: String = "Каждый шаг двигает историю вперед.",
    val notifications: List<BackendNotification> = emptyList(),
    val activeCampaignId: String? = null,
) {
    /**
     * Falls back in order: the campaign matching activeCampaignId, then the first with isActive,
     * then the first in the list; an empty list yields null.
     */
    val activeCampaign: Campaign?
        get() = campaigns.firstOrNull { it.id == activeCampaignId }
            ?: campaigns.firstOrNull { it.isActive }
            ?: campaigns.firstOrNull()
}
