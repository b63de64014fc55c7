package kz.solsaza.stepsgameandroid

import kotlinx.coroutines.flow.update

private suspend fun VibeWalkViewModel.applyNotificationsEnabled(
    enabled: Boolean,
    session: AuthSession,
    settings: UserSettings
) {
    // Failures are caught and put into the UI state instead of propagating.
    runCatching {
        if (enabled) {
            pushTokenRegistrar.registerCurrentTokenIfAllowed(session, settings)
        } else {
            pushTokenRegistrar.revokeCurrentTokenIfPossible(session, settings.language)
        }
    }.onFailure { error ->
        _uiState.update {
            // Fixed text is used when the error has no localized message.
            it.copy(
                errorMessage = error.localizedMessage
                    ?: l("Не удалось обновить push-токен", "Could not update push token")
            )
        }
    }
}
