package kz.solsaza.stepsgameandroid

private suspend fun VibeWalkViewModel.signOutSession(
    settings: UserSettings,
    session: AuthSession
) {
    if (settings.notificationsEnabled) {
        runCatching {
            pushTokenRegistrar.revokeCurrentTokenIfPossible(session, settings.language)
        }
    }

    // Logout runs even if revocation failed; both failures are ignored.
    runCatching {
        backend.logout(session)
    }
}
