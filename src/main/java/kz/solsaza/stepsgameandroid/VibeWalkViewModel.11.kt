package kz.solsaza.stepsgameandroid

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// This file shows part 10 of 12 of the VibeWalkViewModel class. This part holds the handlers that
// change the player's public profile, display name, avatar and title, and save those changes to the backend.
// Members used here but declared in other parts:
//   private fun patchSettingsIfAuthenticated(fields: Map<String, Any>)
//   private fun saveBootstrapCache(session: AuthSession, snapshot: BootstrapSnapshot)
//   private fun saveBootstrapCache(session: AuthSession, language: AppLanguage, snapshot: BootstrapSnapshot)
//   private fun updateSettingsLocal(settings: UserSettings)
//   fun l(ru: String, en: String): String
class VibeWalkViewModel(
    application: Application
) : AndroidViewModel(application) {
/**
 * The local settings change is applied first and kept even when there is no authenticated session
 * to patch the backend.
 */
fun updatePublicProfile(enabled: Boolean) {
updateSettingsLocal(_uiState.value.settings.copy(isPublicProfile = enabled))
patchSettingsIfAuthenticated(mapOf("isPublicProfile" to enabled))
}

fun saveDisplayName(name: String) {
val normalized = Validation.normalizePlayerName(name)
// Validation runs before the session check, so an invalid name shows an error even when signed
// out, while a valid name with no session is dropped silently.
if (!Validation.isValidPlayerName(normalized)) {
_uiState.update { it.copy(errorMessage = l("Имя должно быть от 1 до 30 букв.", "Name must be 1 to 30 letters.")) }
return
}
val session = _uiState.value.session ?: return
// Settings are read before launching, so the request carries the values from call time.
val settings = _uiState.value.settings
viewModelScope.launch {
_uiState.update { it.copy(isLoading = true, errorMessage = null) }
runCatching {
backend.updateSettings(
session = session,
settings = settings,
overrides = mapOf("displayName" to normalized)
)
}.onSuccess { snapshot ->
saveBootstrapCache(session, snapshot)
// The server's snapshot replaces the bootstrap after it is cached, so the shown profile is what
// the backend returned, not the local edit.
_uiState.update { it.copy(bootstrap = snapshot, noticeMessage = l("Имя обновлено", "Name updated"), syncErrorMessage = null, isLoading = false) }
}.onFailure { error ->
_uiState.update { it.copy(isLoading = false, errorMessage = error.localizedMessage ?: l("Не удалось сохранить имя", "Could not save name")) }
}
}
}

fun selectAvatar(avatar: PlayerAvatarOption) {
val session = _uiState.value.session ?: return
val bootstrap = _uiState.value.bootstrap
val currentProfile = bootstrap.profile
if (avatar.backendId != null && avatar.backendId == currentProfile.avatarId) { // Same catalog avatar.
return
}
// Without a backend id, the avatar is matched by asset key and image URL.
if (avatar.backendId == null && avatar.assetKey == currentProfile.avatarAssetKey && avatar.imageUrl == currentProfile.avatarImageUrl) {
return
}
// avatarAssetKey is always sent, and avatarId is added only when the avatar has a backend id.
val overrides = linkedMapOf<String, Any>("avatarAssetKey" to avatar.assetKey)
avatar.backendId?.let { overrides["avatarId"] = it }
val settings = _uiState.value.settings
viewModelScope.launch {
_uiState.update { it.copy(isLoading = true, errorMessage = null) }
runCatching {
backend.updateSettings(session = session, settings = settings, overrides = overrides)
}.onSuccess { snapshot ->
saveBootstrapCache(session, snapshot)
_uiState.update { it.copy(bootstrap = snapshot, noticeMessage = l("Аватар обновлен", "Avatar updated"), syncErrorMessage = null, isLoading = false) }
}.onFailure { error ->
_uiState.update { it.copy(isLoading = false, errorMessage = error.localizedMessage ?: l("Не удалось сохранить аватар", "Could not save avatar")) }
}
}
}

/**
 * A null titleId is sent as a null value in the overrides, not left out.
 */
fun selectPlayerTitle(titleId: Int?) {
val session = _uiState.value.session ?: return
val settings = _uiState.value.settings
viewModelScope.launch {
_uiState.update { it.copy(isLoading = true, errorMessage = null) }
runCatching {
backend.updateSettings(
session = session,
settings = settings,
overrides = mapOf("selectedPlayerTitleId" to titleId)
)
}.onSuccess { snapshot ->
saveBootstrapCache(session, snapshot)
_uiState.update { it.copy(bootstrap = snapshot, noticeMessage = l("Титул обновлен", "Title updated"), syncErrorMessage = null, isLoading = false) }
}.onFailure { error ->
_uiState.update { it.copy(isLoading = false, errorMessage = error.localizedMessage ?: l("Не удалось сохранить титул", "Could not save title")) }
}
}
}

}
