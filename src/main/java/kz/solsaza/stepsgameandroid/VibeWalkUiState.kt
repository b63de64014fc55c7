/*
 * Holds the whole app screen state as one immutable value: user settings, the optional sign-in
 * session, server snapshot, today's metrics, navigation selections, in-progress flags, form
 * inputs, messages and open-dialog flags. As a data class, a change is made by copying with new
 * field values, and equality compares every constructor field.
 */
package kz.solsaza.stepsgameandroid

/**
 * Every field has a default, so the no-argument constructor gives the starting state: signed out,
 * Today tab, idle sync, unknown health permission, Language onboarding step, and nothing selected
 * or open.
 */
data class VibeWalkUiState(
    val settings: UserSettings = UserSettings(),
    val session: AuthSession? = null,
    val bootstrap: BootstrapSnapshot = BootstrapSnapshot(),
    val metrics: TodayMetrics = TodayMetrics(),
    val selectedTab: BottomTab = BottomTab.Today,
    val syncStatus: SyncStatus = SyncStatus.Idle,
    val healthPermissionState: HealthPermissionState = HealthPermissionState.Unknown,
    val isAuthenticating: Boolean = false,
    val isDeletingAccount: Boolean = false,
    val authEmail: String = "",
    val authPassword: String = "",
    val authMessage: String? = null,
    val toastMessage: String? = null,
    val onboardingStep: OnboardingStep = OnboardingStep.Language,
    val selectedCampaign: Campaign? = null,
    val selectedCampaignGroupId: String? = null,
    val selectedEarnedSectionId: String? = null,
    val selectedAchievement: Achievement? = null,
    val showsEquipment: Boolean = false,
    val showsEquipmentStore: Boolean = false,
    val selectedEquipmentSlot: String? = null,
    val equipmentManagementSlot: String? = null,
    val equipmentManagementCollectionAlias: String? = null,
    val equipmentStoreSlot: String? = null,
    val equipmentStoreCollectionAlias: String? = null,
    val equippingEquipmentSlots: Set<String> = emptySet(),
    val profileRoute: ProfileRoute? = null,
    val friends: List<FriendSummary> = emptyList(),
    val friendProfile: FriendProfile? = null,
    val isLoadingFriends: Boolean = false,
    val isSavingSettings: Boolean = false,
    val settingsMessage: String? = null,
    val showsHelp: Boolean = false,
    val showsDailyGoalEditor: Boolean = false,
    val showsApiBaseUrlEditor: Boolean = false,
    val showsDeleteConfirmation: Boolean = false
) {
    // Derived from session on each read and declared in the body, so it is left out of equals,
    // copy and toString and cannot disagree with session; copy(session = null) makes it false.
    val isAuthenticated: Boolean
        get() = session != null
}
