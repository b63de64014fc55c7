package kz.solsaza.stepsgameandroid

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// This file is an excerpt of VibeWalkViewModel. It holds the actions that sign the user out,
// delete the account, show and clear toasts, report auth errors, run authentication and patch
// settings, each updating the UI state.
// Members used here but declared in other parts of the class:
//   fun refreshHealthConnectAvailability(context: Context, Boolean, Boolean = <default>)
//   private fun saveBootstrapCache(session: AuthSession, snapshot: BootstrapSnapshot)
//   private fun registerPushTokenIfAllowed(session: AuthSession, settings: UserSettings)
//   fun l(ru: String, en: String): String
class VibeWalkViewModel(application: Application) : AndroidViewModel(application) {
    private val sessionStore = AndroidSessionStore(application)
    private val activitySyncStore = AndroidActivitySyncStateStore(application)
    /**
     * The locale lambda reads _uiState on each call, so it works even though _uiState is declared
     * after this line, as long as it is not called during construction.
     */
    private val backend: BackendApiClient = BackendApiClient(
        baseUrl = BuildConfig.BACKEND_BASE_URL,
        localeTag = { _uiState.value.settings.appLanguage.localeTag },
        onSessionRefreshed = sessionStore::saveSession,
    )
    private val _uiState = MutableStateFlow(VibeWalkUiState())

    fun signOut() {
        val signedInSession = _uiState.value.session
        val settingsSnapshot = _uiState.value.settings
        sessionStore.clearSession()
        // This replaces the whole state, keeping only the settings, with onboarding marked done so
        // a signed-out user goes straight to sign-in.
        _uiState.update {
            VibeWalkUiState(settings = it.settings.copy(onboardingCompleted = true))
        }
        if (signedInSession != null) {
            // Both values were read before the state reset above, because the remote call still
            // needs the old session and settings.
            viewModelScope.launch { signOutRemote(settingsSnapshot, backend, signedInSession) }
        }
    }

    fun deleteAccount() {
        val session = _uiState.value.session ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingAccount = true) }
            val result = runCatching { backend.deleteAccount(session) }
            // signOut replaces the whole state, which also clears isLoadingAccount.
            if (result.isSuccess) {
                signOut()
            }
            // On failure the loading flag and the pending deletion request are cleared. The
            // generic text is used when the error has no message.
            result.exceptionOrNull()?.let { error ->
                _uiState.update {
                    it.copy(
                        isLoadingAccount = false,
                        isAccountDeletionRequested = false,
                        toast = error.localizedMessage
                            ?: l("Не удалось удалить аккаунт", "Could not delete account"),
                    )
                }
            }
        }
    }

    fun clearToast() {
        _uiState.update { it.copy(toast = null) }
    }

    fun showFriendCodeCopiedToast() {
        _uiState.update {
            it.copy(
                toast = l(
                    "ID скопирован, перешлите его другу.",
                    "ID copied. Send it to a friend.",
                ),
            )
        }
    }

    fun reportAuthError(message: String) {
        _uiState.update {
            it.copy(
                isAuthenticating = false,
                authError = message,
            )
        }
    }

    private fun runAuth(block: suspend () -> Pair<AuthSession, BootstrapSnapshot>) {
        viewModelScope.launch {
            // Clear any previous error so a retry does not show a stale message.
            _uiState.update { it.copy(isAuthenticating = true, authError = null) }
            val result = runCatching { block() }
            result.onSuccess { (session, bootstrap) ->
                sessionStore.saveSession(session)
                activitySyncStore.ensureActivityTrackingStartedAt(session.userId)
                saveBootstrapCache(session, bootstrap)
                _uiState.update {
                    it.copy(
                        isAuthenticating = false,
                        session = session,
                        bootstrap = bootstrap,
                        passwordInput = "",
                        syncStatus = SyncStatus.Idle,
                    )
                }
                val context = getApplication<Application>().applicationContext
                refreshHealthConnectAvailability(context, true)
                // This reads settings after the update, so it uses the latest values.
                registerPushTokenIfAllowed(session, _uiState.value.settings)
            }
            result.onFailure { error ->
                _uiState.update {
                    it.copy(
                        isAuthenticating = false,
                        authError = error.localizedMessage
                            ?: l("Войти не удалось", "Sign in failed"),
                    )
                }
            }
        }
    }

    private fun patchSettingsIfAuthenticated(fields: Map<String, Any?>) {
        // Without a session this does nothing. On failure the current bootstrap is kept.
        val session = _uiState.value.session ?: return
        val settings = _uiState.value.settings
        viewModelScope.launch {
            runCatching {
                backend.updateSettings(session, settings, fields)
            }.onSuccess { bootstrap ->
                saveBootstrapCache(session, bootstrap)
                _uiState.update { it.copy(bootstrap = bootstrap) }
            }
        }
    }

}
