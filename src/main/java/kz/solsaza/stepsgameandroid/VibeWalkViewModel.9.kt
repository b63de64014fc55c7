package kz.solsaza.stepsgameandroid

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class VibeWalkViewModel(application: Application) : AndroidViewModel(application) {
    internal val backend = BackendApiClient(BackendApiService.create())
    private val _uiState = MutableStateFlow(VibeWalkUiState())

    fun refreshFriendsScreen() {
        // An open friend profile is reloaded in place. Otherwise the whole friend list is fetched
        // again.
        val selectedFriendshipId = _uiState.value.friendProfile?.friendshipId
        if (selectedFriendshipId == null) {
            loadFriends()
        } else {
            loadFriendProfile(selectedFriendshipId, clearExisting = false)
        }
    }

    fun addFriend(friendCode: String) {
        // Without a session the call does nothing. Session and language are read at call time, not
        // inside the coroutine.
        val session = _uiState.value.session ?: return
        val language = _uiState.value.settings.language
        // Uppercasing with Locale.ROOT keeps codes identical on every device, since locale rules
        // such as Turkish dotted and dotless i would otherwise change letters.
        val code = friendCode.trim().uppercase(Locale.ROOT)
        if (code.isBlank()) {
            _uiState.update { it.copy(statusMessage = l("Введите ID друга", "Enter a friend ID")) }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isBusy = true) }
            // When the response omits friendCount, the count falls back to the size of the
            // returned list. For example, three returned friends give 3.
            runCatching { backend.addFriend(session, language, code) }.onSuccess { response ->
                _uiState.update { current ->
                    current.copy(
                        bootstrap = current.bootstrap.copy(
                            profile = current.bootstrap.profile.copy(
                                friendCode = response.friendCode,
                                friendCount = response.friendCount ?: response.friends.size,
                            ),
                        ),
                        friends = response.friends,
                        statusMessage = l("Друг добавлен", "Friend added"),
                        isBusy = false,
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    // The exception's own message is preferred, and the localized text is used
                    // only when it has none.
                    it.copy(
                        statusMessage = error.localizedMessage ?: l("Не удалось добавить друга", "Could not add friend"),
                        isBusy = false,
                    )
                }
            }
        }
    }

    fun deleteFriend(friendshipId: Int) {
        val session = _uiState.value.session ?: return
        val language = _uiState.value.settings.language
        viewModelScope.launch {
            // Success also clears friendProfile, because an open profile may belong to the
            // friendship just removed. No isBusy flag is set for this request.
            runCatching { backend.deleteFriend(session, language, friendshipId) }.onSuccess { response ->
                _uiState.update { current ->
                    current.copy(
                        bootstrap = current.bootstrap.copy(
                            profile = current.bootstrap.profile.copy(
                                friendCode = response.friendCode,
                                friendCount = response.friendCount ?: response.friends.size,
                            ),
                        ),
                        friends = response.friends,
                        friendProfile = null,
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(statusMessage = error.localizedMessage ?: l("Не удалось удалить друга", "Could not remove friend"))
                }
            }
        }
    }

    fun openFriendProfile(friendshipId: Int) {
        loadFriendProfile(friendshipId, clearExisting = true)
    }

    // With clearExisting false the currently shown profile stays visible while it reloads.
    private fun loadFriendProfile(friendshipId: Int, clearExisting: Boolean) {
        val session = _uiState.value.session ?: return
        val language = _uiState.value.settings.language
        viewModelScope.launch {
            // With clearExisting, the previous friend's profile is dropped before the request, so
            // it never shows under another friend's ID while loading.
            _uiState.update {
                it.copy(
                    friendProfile = if (clearExisting) null else it.friendProfile,
                    isBusy = true,
                )
            }
            runCatching { backend.fetchFriendProfile(session, language, friendshipId) }.onSuccess { profile ->
                _uiState.update { it.copy(friendProfile = profile, isBusy = false) }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        statusMessage = error.localizedMessage ?: l("Не удалось загрузить профиль", "Could not load profile"),
                        isBusy = false,
                    )
                }
            }
        }
    }

    fun closeFriendProfile() {
        _uiState.update { it.copy(friendProfile = null) }
    }

}
